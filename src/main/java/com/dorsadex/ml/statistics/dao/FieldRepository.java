package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.Field;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link Field}.
 *
 */
public interface FieldRepository extends JpaRepository<Field, Long> {
}
