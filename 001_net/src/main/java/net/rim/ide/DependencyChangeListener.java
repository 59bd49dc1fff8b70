/*
 * Single-method callback taking no arguments, so a notification carries no detail of what changed.
 */
package net.rim.ide;

interface DependencyChangeListener {
  public void changed();
}
