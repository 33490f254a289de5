package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.FieldPoint;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link FieldPoint}.
 *
 */
public interface FieldPointRepository extends JpaRepository<FieldPoint, Long> {
}
