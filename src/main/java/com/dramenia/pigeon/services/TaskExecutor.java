/*
 * Limits how many Tasks run at once. Offered tasks wait in FIFO order, and executeNextTask starts
 * tasks until count of them are executing. Callers report outcomes through the on...TaskExecutor
 * callbacks, and each callback except the cancel one moves the task between the pending, executing
 * and failed lists, then tries to start more.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.models.Task;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TaskExecutor {

    /**
     * Every task offered and not yet succeeded or cancelled, failed ones included; getAllTasks
     * returns this list itself.
     */
    private List<Task> allTasks = new LinkedList<>();
    private LinkedList<Task> pendingTasks = new LinkedList<>();
    private Queue<Task> executingTasks = new LinkedList<>();
    private int count;
    private List<Task> failedTasks = new LinkedList<>();

    public TaskExecutor(int count) {
        this.count = count;
    }

    public void offer(Task task) {
        this.pendingTasks.offer(task);
        allTasks.add(task);
    }

    public void executeNextTask() throws Exception {

        if(pendingTasks.size()==0){
            return;
        }
        // Starts counting from the tasks already executing. With count 3 and one executing, at
        // most two more are started.
        for (int i = executingTasks.size(); i < count; i++) {
            Task task = poll();
            if (task == null){
                return;
            }
            task.start();
            executingTasks.offer(task);
        }
    }

    private Task poll() {
        return pendingTasks.poll();
    }

    public List<Task> getAllTasks() {
        return allTasks;
    }

    public void submitTask() {
        try {
            executeNextTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSucceedTaskExecutor(Task task) {
        executingTasks.remove(task);
        allTasks.remove(task);
        submitTask();
    }

    public void onFailTaskExecutor(Task task) {
        failedTasks.add(task);
        executingTasks.remove(task);
        submitTask();
    }

    public void onResetTaskExecutor(Task task) {
        // push puts the task at the head, so a reset task starts before the others that are
        // waiting.
        pendingTasks.push(task);
        failedTasks.remove(task);
        submitTask();
    }

    public void onCancelledTaskExecutor(Task task) {
        // Acts only when the task already reports CANCELLED, and then touches only the failed and
        // all lists.
        if(task.getStatus() == Task.Status.CANCELLED) {
            failedTasks.remove(task);
            allTasks.remove(task);
        }
    }
}
