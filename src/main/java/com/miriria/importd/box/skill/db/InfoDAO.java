package com.miriria.importd.box.skill.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named value of the local store (such as the version of its tables).
 */
@Entity
@Table(name = "info")
public class InfoDAO {

    @Id
    @Column(name = "info_name")
    private String name;

    @Column(name = "info_value", length = 2000)
    private String value;

    public InfoDAO() {
    }
}
