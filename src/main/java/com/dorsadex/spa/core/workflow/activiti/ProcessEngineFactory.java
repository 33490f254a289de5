/*
 * Builds a standalone Activiti engine that keeps its state in an H2 database under a given working
 * directory, runs async jobs and uses CustomExpressionManager. closeProcessEngine shuts an engine
 * down. The bean is prototype-scoped, so each request builds a new engine.
 */
package com.dorsadex.spa.core.workflow.activiti;

import java.nio.file.Paths;

import javax.sql.DataSource;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("execution-client")
public class ProcessEngineFactory {

	@Bean
	@Scope("prototype")
	public ProcessEngine createProcessEngine(String workingDir) {
		// For example, working dir "/data/run" gives the JDBC URL
		// "jdbc:h2:/data/run/process/state/activiti". toAbsolutePath turns a relative working dir
		// into an absolute one, and schema update "true" lets the engine create or update its
		// tables at startup.
		String path = workingDir + "/process/state/activiti";
		ProcessEngineConfigurationImpl processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
				.createStandaloneProcessEngineConfiguration()
				.setDatabaseSchemaUpdate("true")
				.setJdbcUrl("jdbc:h2:" + Paths.get(path).toAbsolutePath())
				.setAsyncExecutorEnabled(true)
				.setAsyncExecutorActivate(true);
		processEngineConfiguration.setExpressionManager(new CustomExpressionManager());

		return processEngineConfiguration.buildProcessEngine();
	}

	public static void closeProcessEngine(ProcessEngine processEngine) {
		DataSource ds = processEngine.getProcessEngineConfiguration().getDataSource();
		// Pooled connections are force-closed before the engine is closed. Other data source types
		// are left to the engine's close.
		if (ds instanceof PooledDataSource) {
			((PooledDataSource) ds).forceCloseAll();
		}
		processEngine.close();
	}
}
