/*
 * Spring Data JPA repository for Run, adding a lookup of the first run with a given name inside an
 * execution, which yields null when none matches.
 */
package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.Run;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Contains methods for the {@link Run}.
 *
 */
@Repository
public interface RunRepository extends JpaRepository<Run, Long> {
    Run findFirst1ByNameAndExecution(String name, Execution execution);
}
