package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.FieldAccuracy;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link FieldAccuracy} query interface.
 *
 */
@Repository
public interface FieldAccuracyRepository extends JpaRepository<FieldAccuracy, Long> {
}
