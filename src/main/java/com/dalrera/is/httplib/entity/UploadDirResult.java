package com.dalrera.is.httplib.entity;

/**
 * <Result
 *   DebugMsg="" 
 *   Status="OK" 
 *   Token="" 
 *   Limit="" 
 *   Path="testing/images" 
 *   NewName="images" 
 *   ChangeCounter="" 
 *   Nlf="" 
 *   Ftr="" 
 *   UrlBase="">
 * </Result>
 */
public class UploadDirResult extends BaseResult {

}
