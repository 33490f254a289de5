/*
 * Pipeline task with empty init and execute bodies: it accepts any parameters and performs no
 * work.
 */
package com.dorsadex.vds.workflow.task.common;

import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;

import java.util.Map;

public class EmptyTask implements Task {
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
    }

    @Override
    public void execute() {
    }
}
