package com.dalrera.is.httplib.entity;

/**
 * @formatter:off
 * <Result
 * DebugMsg="" Status="OK" Token="" Limit="" Path="containerPath"
 * ChangeCounter="" Nlf="" Ftr="" UrlBase="">
 * </Result>
 * @formatter:on
 */
public class DeleteFileResult extends BaseResult {

}
