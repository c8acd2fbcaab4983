/*
 * Serializable base class that gives subclasses an int row id.
 */
package com.telratra.medicalrecords.entities;

import java.io.Serializable;

/**
 * Common base of the stored entities: the row id.
 */
public class BaseEntity implements Serializable {
    public int id;
}
