package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Extractors;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Provides unique methods for {@link Extractors} query interface.
 *
 */
public interface ExtractorsRepository extends JpaRepository<Extractors, Long> {
}
