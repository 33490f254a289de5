/*
 * Spring Data JPA repository for Execution with derived queries by execution name, by group id,
 * and by name within a group.
 */
package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.ExecGroup;
import com.dorsadex.ml.statistics.domain.Execution;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Provides unique methods for {@link Execution} query interface.
 *
 */
@Repository
public interface ExecutionRepository extends JpaRepository<Execution, Long> {

    List<Execution> findByExecutionName(String executionName);

    List<Execution> findAllByGroupId(Long groupId);

    /**
     * Returns null when nothing matches. The execution table's unique constraint on name and group
     * allows at most one match anyway.
     */
    Execution findFirst1ByExecutionNameAndGroup(String executionName, ExecGroup group);


}
