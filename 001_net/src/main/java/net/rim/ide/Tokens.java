package net.rim.ide;

/**
 * Marker for the token codes shared by Tokenizer and JavaParser. The codes are written as numbers
 * where they are used (see Tokenizer.nextToken): -1 end, 0 identifier, 1 number, 2 symbol,
 * 3 ';', 4 '(', 5 ')', 6 '{', 7 '}', 8 '=', 10 ',', and 101 + i for Tokenizer's keyword i.
 */
interface Tokens
{
}
