package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Sequence;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link Sequence} query interface.
 * @see Sequence
 *
 */
@Repository
public interface SequenceRepository extends JpaRepository<Sequence, Long> {
}
