/*
 * Declares a composite node with no members of its own, so it has only what CompositeNode
 * supplies.
 */
package net.rim.codegen.nodes;

class EmptyStatement extends CompositeNode
{
}
