package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Span;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link Span} query interface.
 * @see Span
 *
 */
@Repository
public interface SpanRepository extends JpaRepository<Span, Long> {
}
