/*
 * An empty class with no fields or methods.
 */
package com.mivetix.tangodriver.services;

public class SocketManager {}
