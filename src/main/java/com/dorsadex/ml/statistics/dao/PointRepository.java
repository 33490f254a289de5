package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.Point;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Provides unique methods for {@link Point} query interface.
 *
 */
public interface PointRepository extends JpaRepository<Point, Long> {
}
