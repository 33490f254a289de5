package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.pr.FieldResultScore;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Contains methods for the {@link FieldResultScore}.
 *
 */
public interface FieldResultScoreRepository extends JpaRepository<FieldResultScore, Long> {
}
