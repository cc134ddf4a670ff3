/*
 * Row data for the support list; kind marks a caption, header offer, request or purchase row.
 */
package com.melmelin.magnummobile.supports;

class RequestItem {
    int id;
    String dateCreated, body, subject, phone, personName, state;
    RequestKind kind;
    public enum RequestKind {
        Caption,
        New,
        Item,
        Buy
    };
}
