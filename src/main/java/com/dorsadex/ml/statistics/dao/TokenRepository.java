package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Token;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link Token} query interface.
 * @see Token
 *
 */
@Repository
public interface TokenRepository extends JpaRepository<Token, Long> {
}
