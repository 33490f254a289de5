package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.FieldRun;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link FieldRun}.
 *
 */
public interface FieldRunRepository extends JpaRepository<FieldRun, Long> {
}
