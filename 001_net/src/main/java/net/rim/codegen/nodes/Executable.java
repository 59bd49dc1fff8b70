/*
 * Defines the one-byte opcodes that the code generator emits and encodes. Because Java's byte is
 * signed, opcodes above 127 are declared as negatives; SAVETEMP = -128 is opcode 128 when read
 * unsigned. OpcodeNames indexes its table by that unsigned value, so every constant here must
 * match its position there. Narrow and wide forms sit in adjacent pairs.
 */
package net.rim.codegen.nodes;

public interface Executable {
  //  CALL <arg count>
  byte CALL = 6;
  byte CALL_WIDE = 7;
  /**
   * CALL_EVAL is declared after CALL but is numerically below it, so declaration order is not
   * value order.
   */
  byte CALL_EVAL = 5;

  /**
   * These are 143 and 144 unsigned, the two highest opcodes.
   */
  byte CALL_JAVA_CONSTRUCTOR = -113;
  byte CALL_JAVA_CONSTRUCTOR_WIDE = -112;

  byte CALL_CONSTRUCTOR = 8; 
  byte CALL_CONSTRUCTOR_WIDE = 9;

  byte ADD = 0;
  byte BITAND = 1;
  byte BITNOT = 2;
  byte BITOR = 3;
  byte BITXOR = 4;
  byte UNUSED = 10;
  byte CMPEQ = 11;
  byte CMPGE = 12;
  byte CMPGT = 13;
  byte CMPLE = 14;
  byte CMPLT = 15;
  byte CMPNE = 16;
  byte CMPSTRICTEQ = 17;
  byte CMPSTRICTNE = 18;
  byte DEC = 19;
  byte DELETEARGUMENTS = 20;
  byte DELETENAME = 21;
  byte DELETEFIELD = 22;
  byte DELETEELEMENT = 23;
  byte DIV = 24;
  byte DUP = 25;
  byte DUP_X1 = 26;
  byte DUP_X2 = 27;
  byte DUP2 = 28;
  byte FORINSTART = 29;
  byte FORINTEST = 30;
  byte FORINNEXT = 31;
  byte CREATEARGUMENTS = 32;
  byte GETELEMENT = 33;
  byte GETFIELD = 34;
  byte GETFIELD_WIDE = 35;
  byte GETNAME = 36;
  byte GETLOCAL = 37;
  byte GETLOCAL_WIDE = 38;
  byte GETGLOBAL = 39;
  byte GETGLOBAL_WIDE = 40;
  byte GETNAME_THIS = 41;
  byte GETLOCAL_THIS = 42;
  byte GETLOCAL_THIS_WIDE = 43;
  byte GETGLOBAL_THIS = 44;
  byte GETGLOBAL_THIS_WIDE = 45;
  byte GETTEMP = 46;
  byte GETTEMP_WIDE = 47;
  /**
   * Each jump pair puts the wide form first and the short form at wide plus one. The other pairs,
   * such as CALL, GETFIELD, GETLOCAL and PUSHSTRING, put the narrow form first and the wide form
   * at plus one.
   */
  byte IFFALSE_WIDE = 48;
  byte IFFALSE = 49;
  byte IFTRUE_WIDE = 50;
  byte IFTRUE = 51;
  byte IFEQ_WIDE = 52;
  byte IFEQ = 53;
  byte IFGE_WIDE = 54;
  byte IFGE = 55;
  byte IFGE_R_WIDE = 56;
  byte IFGE_R = 57;
  byte IFGT_WIDE = 58;
  byte IFGT = 59;
  byte IFGT_R_WIDE = 60;
  byte IFGT_R = 61;
  byte IFLE_WIDE = 62;
  byte IFLE = 63;
  byte IFLE_R_WIDE = 64;
  byte IFLE_R = 65;
  byte IFLT_WIDE = 66;
  byte IFLT = 67;
  byte IFLT_R_WIDE = 68;
  byte IFLT_R = 69;
  byte IFNE_WIDE = 70;
  byte IFNE = 71;
  byte IFSTRICTEQ_WIDE = 72;
  byte IFSTRICTEQ = 73;
  byte IFSTRICTNE_WIDE = 74;
  byte IFSTRICTNE = 75;
  byte IN = 76;
  byte INC = 77;
  /**
   * BinaryOperation.prepare packs a signed byte increment into the top 8 bits of this opcode's
   * operand and the name index below it.
   */
  byte INCNAME = 78;
  byte INCLOCAL = 79;
  byte INCLOCAL_WIDE = 80;
  byte INCGLOBAL = 81;
  byte INCGLOBAL_WIDE = 82;
  byte INSTANCEOF = 83;
  byte JMP_WIDE = 84;
  byte JMP = 85;
  byte JSR = 86;
  byte LSH = 87;
  byte MOD = 88;
  byte MUL = 89;
  byte NEG = 90;
  byte NEWFUNCTION = 91;
  byte POP = 92;
  byte POPTRY = 93;
  byte POPWITH = 94;
  byte PUSHFALSE = 95;
  byte PUSHDOUBLE = 96;
  byte PUSHINT = 97;
  byte PUSHINT_IMMED = 98;
  byte PUSHBYTE = 99;
  byte PUSHZERO = 100;
  byte PUSHONE = 101;
  byte PUSHNULL = 102;
  byte PUSHGLOBAL = 103;
  byte PUSHSTRING = 104;
  byte PUSHSTRING_WIDE = 105;
  byte PUSHTHIS = 106;
  byte PUSHNEW = 107;
  byte PUSHNEWARRAY = 108;
  byte PUSHTRUE = 109;
  byte PUSHTRY = 110;
  byte PUSHUNDEF = 111;
  byte PUSHWITH = 112;
  byte PUTELEMENT = 113;
  byte PUTFIELD = 114;
  byte PUTFIELD_WIDE = 115;
  byte CONSTNAME = 116;
  byte PUTNAME = 117;
  byte PUTLOCAL = 118;
  byte PUTLOCAL_WIDE = 119;
  byte PUTGLOBAL = 120;
  byte PUTGLOBAL_WIDE = 121;
  byte PUTTEMP = 122;
  byte PUTTEMP_WIDE = 123;
  byte RET = 124;
  byte RETURN = 125;
  byte RETURNUNDEF = 126;
  byte RSH = 127;         
  /**
   * From here the values count up from -128 to -112, which is 128 to 144 unsigned.
   */
  byte SAVETEMP = -128;
  byte SETPROTO = -127;
  byte SUB = -126;               
  byte SWAP = -125;                
  byte TESTEQ = -124;               
  byte TESTNE = -123;                
  byte TONUMBER = -122;             
  byte THROW = -121;
  byte TYPEOFNAME = -120;           
  byte TYPEOF = -119;                
  byte URSH = -118;               
  byte LINENUM = -117;
  byte GETMETHOD = -116;
  byte GETMETHOD_WIDE = -115;
  byte GETELEMENT_METHOD = -114;
  /**
   * One above the highest opcode, 144. OpcodeNames holds a null at this index.
   */
  int OPCODE_LIMIT = 145;
}
