package net.rim.interpreter;

import net.rim.runtime.MessageLookup;

import java.util.Vector;

/**
 * An instance of this class collects and manages all the overloads
 * of a named member function. It selects an overload through a process
 * called overload resolution.
 */

abstract class OverloadedMember extends HostFunction {
  /**
   * An array of the overloads specified for the method. This array is only
   * valid after the overload set is "sealed".
   */

  private OverloadMember[] overloads;

  /**
   * An array of the same size as the overloads array; used to pick out
   * overload candidates from that array during overload resolution.
   */

  private int[] candidateIndexes;

  /**
   * Used during the registration process prior to sealing the overload
   * set.
   */

  private Vector pendingOverloads;

  /**
   * The Java class that owns this method.
   */

  private JavaClassWrapper owner;

  /**
   * The number of overloads in the overload set.
   */

  private int overloadCount;

  /**
   * Initialize the overload aggregator for a member.
   */

  OverloadedMember( String type, JavaClassWrapper clas, String name, boolean isConstructor ) {
    super( type, name,
      0, isConstructor
      );

    owner           = clas;
    // Overloads gather in this vector until seal() builds the array. seal() sets it to null, so
    // every addOverload call must come before seal().
    pendingOverloads = new Vector();
    overloadCount   = 0;
  }

  /**
   * Append the specified method to the overload set.
   */

  void addOverload( OverloadMember overload ) {
    // Reject duplicate signatures.

    for ( int i = 0; i < overloadCount; i++ )
      if ( (( OverloadMember )pendingOverloads.elementAt( i )).signature() ==
           overload.signature() ) {
        // A later overload whose signature() compares == to an earlier one is dropped without
        // notice, so the first one added wins.
        return;
      }

    pendingOverloads.addElement( overload );
    overloadCount++ ;
  }

  /**
   * Seal the overload set. The overloads array is constructed and filled
   * with the overloads in the order they were added; the candidate array
   * of the same size is used during overload resolution. The pending
   * vector is released.
   */

  void finish() {
    overloads = new OverloadMember[ overloadCount ];

    // Filling from the end still puts each overload at its insertion index, so overloads[i] is the
    // i'th one added.
    for ( int i = overloadCount - 1; i >= 0; i-- )
      overloads[ i ] = ( OverloadMember )pendingOverloads.elementAt( i );

    // Sized to the whole set, so candidate writes stay in bounds even when every overload matches
    // the parameter count.
    candidateIndexes = new int[ overloadCount ];
    pendingOverloads = null;
  }

  /**
   * Return the Java class that owns this member.
   */

  JavaClassWrapper getOwner() {
    return owner;
  }

  /**
   * Pick the overload whose parameter types best fit the arguments of the running call; throw an
   * error if none can take them.
   */

  OverloadMember selectOverload() throws ScriptException {
    // A sole overload is returned without checking the argument count.
    if ( overloadCount == 1 ) return overloads[ 0 ];

    // The overload whose parameter types fit the arguments best; the first one on a tie.
    OverloadMember best = null;
    int bestCost = OverloadMember.NO_MATCH;
    for ( int i = 0; i < overloadCount; i++ ) {
      int cost = overloads[ i ].cost( arguments, argOffset, argCount );
      if ( cost < bestCost ) {
        best = overloads[ i ];
        bestCost = cost;
      }
    }
    if ( best == null )
      throw ScriptException.newTypeErrorWithParm( MessageLookup.lookupMessage( 64 ), getName() );
    return best;
  }

  /**
   * Provide the number of overloads.
   */

  /** The first overload, before the others are known to fit. */
  OverloadMember firstMethod() {
    return overloads[ 0 ];
  }

  int overloadCount() {
    return overloadCount;
  }

  /**
   * Return the i'th overload for the method from the pending set.
   */

  OverloadMember getOverloadAt( int i ) {
    // Valid only before seal(), which sets pendingOverloads to null.
    return ( OverloadMember )pendingOverloads.elementAt( i );
  }
}
