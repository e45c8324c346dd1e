/*
 * Names four file actions: add, delete, update and none.
 */
package com.renmetia.autoupdate.client.model;

public enum FileAction {

	ADD, DELETE, UPDATE, NONE
}
