/*
 * Spring Data JPA repository for ExecGroup with derived lookups by id and by group name. Each
 * returns a single entity, or null when nothing matches.
 */
package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.ExecGroup;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link ExecGroup} query interface.
 *
 */
@Repository
public interface GroupRepository extends JpaRepository<ExecGroup, Long> {

    ExecGroup findOneById(Long id);

    ExecGroup findByGroupName(String groupName);
}
