/*
 * The kinds of object a response can describe, such as a claim or an error.
 */
package hdi.model;

public enum ObjectType {
    TRANSACTION, CLAIM, ERROR, WARNING, PAYMENT,
}
