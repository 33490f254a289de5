/*
 * Loads SQL scripts from classpath resources and runs them one by one against the injected
 * DataSource. getScripts resolves a pattern to resources ordered by file name. executeScripts
 * reads each script, may follow it to another classpath resource, substitutes ${name} placeholders
 * from the given parameters, and runs the resulting text on its own connection.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.service.IScriptExecutionService;
import com.dorsadex.ml.statistics.utils.ScriptsParams;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;

@Service
public class ScriptExecutionService implements IScriptExecutionService {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutionService.class);
    /**
     * Resolves patterns against this class's class loader, so classpath patterns see the
     * application's own resources.
     */
    private ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(getClass().getClassLoader());

    @Autowired
    private DataSource dataSource;

    @Override
    public List<Resource> getScripts(String pattern) {
        Resource[] resources;
        try {
            resources = resolver.getResources(pattern);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<Resource> scripts = Arrays.asList(resources);
        // Sorts by plain string comparison of file names, so execution order depends on naming:
        // 10_x.sql sorts before 2_x.sql unless the numbers are zero-padded.
        Collections.sort(scripts, new Comparator<Resource>() {
            @Override
            public int compare(Resource o1, Resource o2) {
                return o1.getFilename().compareTo(o2.getFilename());
            }
        });
        return scripts;
    }


    @Override
    public void executeScripts(List<Resource> scripts, ScriptsParams params) {
        for (Resource script : scripts) {
            LOG.info("Executing script: {}", script.getFilename());

            String scriptStr;
            try {
                scriptStr = IOUtils.toString(script.getInputStream(), Charsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // A script whose text contains classpath:/ acts as a pointer: its whole text is used
            // as a resource pattern, and the first resolved resource's content replaces it.
            if (scriptStr.contains("classpath:/")) {
                try {
                    Resource resourceScript = resolver.getResources(scriptStr)[0];
                    scriptStr = IOUtils.toString(resourceScript.getInputStream(), Charsets.UTF_8);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            String replaced = scriptStr;
            // Placeholders are replaced as literal text, not as regular expressions; any ${...}
            // without a matching parameter name stays in the SQL unchanged.
            for (String paramName : params.getParamsNames()) {
                replaced = replaced.replace("${" + paramName + "}", params.getParamValue(paramName).toString());
            }

            LOG.debug(replaced);

            // Each script gets its own connection with auto-commit off, and the commit happens
            // only after every statement in it has run. A SQLException is logged and the loop
            // moves on to the next script. Statement failures from populate arrive as Spring's
            // unchecked ScriptException instead, which this catch does not intercept, so they end
            // the loop.
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
                populator.addScript(new InputStreamResource(IOUtils.toInputStream(replaced)));
                populator.populate(conn);
                conn.commit();
            } catch (SQLException e) {
                LOG.error("Can not execute script: {}", script, e);
            }
        }
    }
}
