package com.velvilor.aaamtdictate;

/** Downloadlist keeps a field of this type. */
public class RecordManager {
}
