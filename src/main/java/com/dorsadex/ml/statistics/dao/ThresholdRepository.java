package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.Threshold;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Contains methods for the {@link Threshold}.
 *
 */
@Repository
public interface ThresholdRepository extends JpaRepository<Threshold, Long> {
}
