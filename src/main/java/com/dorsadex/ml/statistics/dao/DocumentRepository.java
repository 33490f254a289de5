/*
 * Spring Data JPA repository for Document rows with two derived queries. One fetches a single
 * document by UUID within a given run; the other fetches all documents of an execution.
 */
package com.dorsadex.ml.statistics.dao;

import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.Run;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Contains methods for the {@link Document}.
 *
 */
@Repository
public interface DocumentRepository extends JpaRepository<Document, Long> {

    /**
     * The First1 prefix limits the query to one row, so it returns one document even if several
     * match, and null when none does.
     */
    Document findFirst1ByDocumentUuidAndRun(String documentUuid, Run run);

    List<Document> findAllByExecution(Execution execution);

}
