/*
 * Persists an execution group as a JPA entity. Its name column is declared unique and non-null, so
 * a schema built from these annotations rejects a second group with an existing name.
 */
package com.dorsadex.ml.statistics.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A named group of executions. Group names are unique.
 */
@Entity(name = "exec_group")
public class ExecGroup implements Serializable {

    /**
     * Ids are drawn from a generator table and stay null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "group_name", unique = true, nullable = false)
    private String groupName;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        // Prints id and name only, so an unsaved group shows id=null.
        return "ExecGroup{id=" + id + ", groupName='" + groupName + "'}";
    }
}
