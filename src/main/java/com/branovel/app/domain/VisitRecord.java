/*
 * An empty domain class: it declares no fields or methods.
 */
package com.branovel.app.domain;

public class VisitRecord {

}
