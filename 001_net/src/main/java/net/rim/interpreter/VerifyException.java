package net.rim.interpreter;

/**
 * Thrown by the bytecode verifier when a compiled script is not well formed.
 */
class VerifyException extends Exception
{
}
