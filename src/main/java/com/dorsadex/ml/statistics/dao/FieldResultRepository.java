package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.FieldResult;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link FieldResult}.
 *
 */
public interface FieldResultRepository extends JpaRepository<FieldResult, Long> {
}
