/*
 * Imports the result files of one execution into the database. parseAndSave chooses a parser by
 * type, loads or creates the group, creates the execution, and for each run directory creates or
 * reuses a Run and parses each file into a Document in its own transaction. Runs with no newly
 * parsed file are deleted. It then stores the extractors JSON, saves document results, and waits
 * until the task executor is idle before returning the execution id. checkExecutionIsEmpty later
 * sums the stored token counts to tell whether anything was imported.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.google.common.base.Strings;
import com.dorsadex.ml.statistics.dao.DocumentRepository;
import com.dorsadex.ml.statistics.dao.ExecutionRepository;
import com.dorsadex.ml.statistics.dao.ExtractorsRepository;
import com.dorsadex.ml.statistics.dao.GroupRepository;
import com.dorsadex.ml.statistics.dao.RunRepository;
import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.ExecGroup;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.Extractors;
import com.dorsadex.ml.statistics.domain.Run;
import com.dorsadex.ml.statistics.exception.DuplicateExecutionAndGroupPair;
import com.dorsadex.ml.statistics.service.IDatabaseInitService;
import com.dorsadex.ml.statistics.service.IParserService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class DatabaseInitService implements IDatabaseInitService {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseInitService.class);
    private static final String PARSED_FILE = "parsedFile";

    @Autowired
    private ExecutionRepository executionRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private RunRepository runRepository;
    @Autowired
    private DocumentRepository documentRepository;
    @Autowired
    private ExtractorsRepository extractorsRepository;
    @Autowired
    private DocumentResultService documentResultService;
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    @Qualifier("svmParserService")
    private IParserService svmParserService;
    @Autowired
    @Qualifier("crfParserService")
    private IParserService crfParserService;
    @Autowired
    @Qualifier("jsonParserService")
    private IParserService jsonParserService;
	  @Autowired
    @Qualifier("tccParserService")
    private IParserService tccParserService;
    /**
     * Used only to shut down and to poll for active tasks in waitAllTasksDone.
     */
    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;

    @Override
    public void checkDefaultGroup() {
        // Creates "default_group" only when no group with that name exists.
        ExecGroup group = groupRepository.findByGroupName("default_group");
        if (group == null) {
            ExecGroup defaultGroup = new ExecGroup();
            defaultGroup.setGroupName("default_group");
            groupRepository.save(defaultGroup);
        }
    }

    @Override
    public Long parseAndSave(String groupName, Execution experiment, ParserTypes parserType, Map<String, List<File>> files, Path filesPath, String extractorsPath) throws IOException {
        // The parser is chosen first, so an unsupported type throws IllegalArgumentException
        // before anything is written.
        IParserService parserService = getParser(parserType);
        ExecGroup group = createOrLoadGroup(groupName);
        // A duplicate execution name within the group throws DuplicateExecutionAndGroupPair, after
        // the group may already have been created.
        Execution execution = createNewExecution(experiment, parserType, group);
        // Each map key is a run directory name and is combined with the execution name to form the
        // run name.
        for (Map.Entry<String, List<File>> entry : files.entrySet()) {
            String runName = entry.getKey();
            List<File> sourceFiles = entry.getValue();
            logger.info("parse files in '{}'", runName);
            parseFiles(sourceFiles, runName, execution, parserService);

        }
        saveExtractors(execution, extractorsPath);
        documentResultService.save(execution, filesPath);
        waitAllTasksDone();
        return execution.getId();
    }

    private Execution createNewExecution(Execution experiment, ParserTypes parserType, ExecGroup group) {
        // The experiment object passed in is the one that is saved and returned, with its group
        // and parse type filled in.
        Execution execution = executionRepository.findFirst1ByExecutionNameAndGroup(experiment.getExecutionName(), group);
        if (execution == null) {
            execution = experiment;
            execution.setGroup(group);
            execution.setParseType(parserType.toString());
            executionRepository.save(execution);
        } else {
            throw new DuplicateExecutionAndGroupPair();
        }
        return execution;
    }

    private ExecGroup createOrLoadGroup(String groupName) {
        ExecGroup group = groupRepository.findByGroupName(groupName);
        if (group == null) {
            group = new ExecGroup();
            group.setGroupName(groupName);
            try {
                groupRepository.save(group);
            } catch (DataIntegrityViolationException e) {
                group = groupRepository.findByGroupName(groupName);
                if (group == null) {
                    throw e;
                }
            }
        }
        return group;
    }

    private IParserService getParser(ParserTypes parserType) {
        IParserService parserService;
        switch (parserType) {
            case CRF_FORMAT:
                parserService = crfParserService;
                break;
            case SVM_FORMAT:
                parserService = svmParserService;
                break;
            case TCC_FORMAT:
                parserService = tccParserService;
                break;
            case CRF_JSON:
                parserService = jsonParserService;
                break;
            default:
                throw new IllegalArgumentException("Parser type '" + parserType + "' is not supported");
        }
        return parserService;
    }

    private void saveExtractors(Execution experiment, String extractorsPath) {
        // A null or empty path skips the extractors without failing the import.
        if (Strings.isNullOrEmpty(extractorsPath)) {
            logger.warn("Path to 'extractors.json' not specified. Skipped.");
            return;
        }
        try {
            // The bytes are decoded with the platform default charset.
            String json = new String(Files.readAllBytes(Paths.get(extractorsPath)));
            Extractors extractors = new Extractors(experiment, json);
            extractorsRepository.save(extractors);
            logger.info("File 'extractors.json' successfully saved to DB");
        } catch (NoSuchFileException x) {
            logger.warn("Path to 'extractors.json' not found: {}. Skipped.", extractorsPath);
        } catch (IOException e) {
            logger.error("Error reading 'extractors.json'. Path: " + extractorsPath, e);
        }
    }

    @Override
    public void shutdown() {
        taskExecutor.shutdown();
    }

    private void parseFiles(List<File> sourceFiles, String subDir, Execution execution, IParserService parserService) {
        // An existing run with the same name is reused. For example, execution "exp1" and
        // directory "train" give the run "exp1_train".
        Run run = runRepository.findFirst1ByNameAndExecution(getRunName(subDir, execution.getExecutionName()), execution);
        if (run == null) {
            run = new Run(getRunName(subDir, execution.getExecutionName()), execution);
            runRepository.save(run);
        }
        int numFiles = 0;
        for (File file : sourceFiles) {
            // Directories are skipped and are not counted.
            if (!file.isDirectory()) {
                numFiles += parseFile(run, file, parserService) ? 1 : 0;
            }
        }
        // This also deletes the run when every file in it already had a document, because
        // parseFile returns false for those files.
        if (numFiles == 0) {
            logger.warn("No valid files in '{}'. No run created for this directory.", subDir);
            runRepository.delete(run);
        } else {
            logger.info("{} files parsed in {}", numFiles, subDir);
        }
    }

    @Async("parserTaskExecutor")
    private boolean parseFile(Run run, File file, IParserService parserService) {
        String documentUuid = file.getName();
        Document currentDocument = documentRepository.findFirst1ByDocumentUuidAndRun(documentUuid, run);
        if (currentDocument == null) {
            // The file path is added to the logging context while this file is parsed, and it is
            // removed on both the success path and the failure path.
            MDC.put(PARSED_FILE, file.getAbsolutePath());
            TransactionDefinition def = new DefaultTransactionDefinition();
            TransactionStatus ts = transactionManager.getTransaction(def);
            currentDocument = new Document(run, file.getName());
            // The document is saved inside the new transaction before parsing, so the parser can
            // refer to it. A rollback removes it together with whatever the parser wrote in that
            // transaction.
            documentRepository.save(currentDocument);
            try {
                parserService.parseFile(run, file, currentDocument);
            } catch (Exception ex) {
                logger.error("Can't parse file '{}'",file, ex);
                transactionManager.rollback(ts);
                MDC.remove(PARSED_FILE);
                return false;
            }
            // With the default definition's REQUIRED propagation, this status joins the open
            // transaction, and the flush writes its pending changes before the commit.
            transactionManager.getTransaction(def).flush();
            transactionManager.commit(ts);
            MDC.remove(PARSED_FILE);
            return true;
        }
        return false;
    }


    private void waitAllTasksDone() {
        // Polls every 500 ms until the executor has no active task. On interrupt, the thread's
        // interrupt flag is restored.
        while (taskExecutor.getActiveCount() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.error("Error during sleep", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private String getRunName(String dataDirectoryName, String executionName) {
        // The run name puts the execution name first, for example "exp1_train".
        return executionName + "_" + dataDirectoryName;
    }

    @Override
    public boolean checkExecutionIsEmpty(Long executionId) {
        Execution execution = executionRepository.findById(executionId).orElse(null);
        // The token counts of every document in the execution are summed. The result is true when
        // the total is zero, which includes the case where there are no documents.
        List<Document> documents = documentRepository.findAllByExecution(execution);
        long tokenCount = 0;
        for(Document document : documents) {
            tokenCount+=document.getTokenCount();
        }
        return tokenCount==0;
    }

}
