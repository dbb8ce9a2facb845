package com.dalrera.is.httplib.entity;

import com.google.api.client.xml.GenericXml;

/**
 * <Result
 * DebugMsg="" Status="" Token="" />
 */
public class DailyHitResult extends GenericXml {
}
