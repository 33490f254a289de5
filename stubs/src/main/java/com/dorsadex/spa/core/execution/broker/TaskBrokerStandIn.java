/*
 * STAND-IN for the task broker (BEP), a server that commands the workers and is not part of this
 * program. This plain replacement keeps a queue of tasks handed in over HTTP, gives them one by one
 * to the worker that asks (BepWorkerLauncher), and keeps the results the worker sends back:
 *   POST /tasks          hand in a task (TaskInput JSON); answers {"taskUuid": "..."}
 *   GET  /tasks/next     (worker) the next task, or 204 when there is none
 *   POST /results        (worker) the result of a task (TaskResult JSON)
 *   GET  /results/{uuid} the result of a task, or 404 while there is none
 * Run on its own: java -cp vds-spring-boot-app.jar -Dloader.main=com.dorsadex.spa.core.execution.broker.TaskBrokerStandIn
 *      org.springframework.boot.loader.PropertiesLauncher [port, default 18090]
 * or beside a worker: java -jar vds-spring-boot-app.jar --appClass=com.dorsadex.spa.core.execution.broker.TaskBrokerStandIn
 */
package com.dorsadex.spa.core.execution.broker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskBrokerStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BlockingQueue<Map<String, Object>> tasks = new LinkedBlockingQueue<>();
    private final Map<String, String> results = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TaskBrokerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tasks", this::handleTasks);
        server.createContext("/results", this::handleResults);
        // Worker requests wait up to a second for a task, so each request gets its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        // The first numeric argument is the port, so the program's own arguments (--appClass=...) may come along.
        int port = Arrays.stream(args).filter(arg -> arg.matches("\\d+")).findFirst().map(Integer::parseInt).orElse(18090);
        TaskBrokerStandIn broker = new TaskBrokerStandIn(port);
        broker.start();
        System.out.println("Task broker stand-in listens on port " + broker.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    private void handleTasks(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/tasks")) {
                Map<String, Object> task = MAPPER.readValue(exchange.getRequestBody(), Map.class);
                task.putIfAbsent("taskUuid", UUID.randomUUID().toString());
                tasks.add(task);
                send(exchange, 200, MAPPER.writeValueAsString(Collections.singletonMap("taskUuid", task.get("taskUuid"))));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/tasks/next")) {
                Map<String, Object> task = tasks.poll(1, TimeUnit.SECONDS);
                if (task == null) {
                    send(exchange, 204, null);
                } else {
                    send(exchange, 200, MAPPER.writeValueAsString(task));
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(exchange, 503, null);
        } catch (IOException e) {
            send(exchange, 400, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleResults(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/results")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> result = MAPPER.readValue(body, Map.class);
            results.put(String.valueOf(result.get("taskUuid")), body);
            send(exchange, 200, null);
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/results/")) {
            String result = results.get(path.substring("/results/".length()));
            send(exchange, result == null ? 404 : 200, result);
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
