package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.DocumentResult;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link DocumentResult}.
 *
 */
public interface DocumentResultRepository extends JpaRepository<DocumentResult, Long> {
}
