/*
 * Enumerates the load, expand and save phases, each with in-progress and outcome values, plus
 * UNKNOWN.
 */
package com.caldarel;

/**
 * What the playlist service last did with a playlist. It is stored by its constant name.
 */
public enum LoadStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
