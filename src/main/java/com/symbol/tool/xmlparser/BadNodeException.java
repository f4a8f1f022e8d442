package com.symbol.tool.xmlparser;

/**
 * Thrown by XmlDoc's strict walks when an element that is neither characteristic nor parm stands
 * where one of those is expected.
 */
public class BadNodeException extends Exception
{
}
