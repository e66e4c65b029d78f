package com.dordenix.ecm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}
}
