/*
 * Adds nothing to BaseResult; AuthShareResult extends it with share fields.
 */
package com.dalrera.is.httplib.entity;

public class AuthResult extends BaseResult {

}
