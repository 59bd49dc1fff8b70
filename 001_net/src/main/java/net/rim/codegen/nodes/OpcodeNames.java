/*
 * Maps opcode bytes to lowercase mnemonic strings. nameOf masks the byte with 0xFF so the negative
 * constants in Executable land at their unsigned positions. The table is laid out so each
 * mnemonic's index equals that unsigned value. Adding or renumbering an opcode therefore means
 * editing both files in step.
 */
package net.rim.codegen.nodes;

public class OpcodeNames {
  /**
   * There are 146 entries: indices 0 through 144 are named, and index 145, equal to
   * Executable.OPCODE_LIMIT, is null. The order follows numeric value rather than declaration
   * order in Executable, so call_eval (5) comes before call (6). The signed bytes -128 to -112
   * occupy slots 128 to 144, with savetemp at 128 and call_java_constructor_wide at 144.
   */
  private static final String[] OPCODE_NAMES = {
    "add",                      //  0
    "bitand",                   //  1
    "bitnot",                   //  2
    "bitor",                    //  3
    "bitxor",                   //  4
    "call_eval",                //  5
    "call",                     //  6
    "call_wide",                //  7
    "call_constructor",         //  8
    "call_constructor_wide",    //  9 
    "unused",                   // 10
    "cmpeq",                    // 11
    "cmpge",                    // 12
    "cmpgt",                    // 13
    "cmple",                    // 14
    "cmplt",                    // 15
    "cmpne",                    // 16
    "cmpstricteq",              // 17
    "cmpstrictne",              // 18
    "dec",                      // 19
    "deletearguments",          // 20
    "deletename",               // 21
    "deletefield",              // 22
    "deleteelement",            // 23
    "div",                      // 24
    "dup",                      // 25
    "dup_x1",                   // 26
    "dup_x2",                   // 27
    "dup2",                     // 28
    "forinstart",               // 29
    "forintest",                // 30
    "forinnext",                // 31
    "createarguments",          // 32
    "getelement",               // 33
    "getfield",                 // 34
    "getfield_wide",            // 35
    "getname",                  // 36
    "getlocal",                 // 37
    "getlocal_wide",            // 38
    "getglobal",                // 39
    "getglobal_wide",           // 40
    "getname_this",             // 41
    "getlocal_this",            // 42
    "getlocal_this_wide",       // 43
    "getglobal_this",           // 44
    "getglobal_this_wide",      // 45
    "gettemp",                  // 46
    "gettemp_wide",             // 47
    "iffalse_wide",             // 48
    "iffalse",                  // 49
    "iftrue_wide",              // 50
    "iftrue",                   // 51
    "ifeq_wide",                // 52
    "ifeq",                     // 53
    "ifge_wide",                // 54
    "ifge",                     // 55
    "ifge_r_wide",              // 56
    "ifge_r",                   // 57
    "ifgt_wide",                // 58
    "ifgt",                     // 59
    "ifgt_r_wide",              // 60
    "ifgt_r",                   // 61
    "ifle_wide",                // 62
    "ifle",                     // 63
    "ifle_r_wide",              // 64
    "ifle_r",                   // 65
    "iflt_wide",                // 66
    "iflt",                     // 67
    "iflt_r_wide",              // 68
    "iflt_r",                   // 69
    "ifne_wide",                // 70
    "ifne",                     // 71
    "ifstricteq_wide",          // 72
    "ifstricteq",               // 73
    "ifstrictne_wide",          // 74
    "ifstrictne",               // 75
    "in",                       // 76
    "inc",                      // 77
    "incname",                  // 78
    "inclocal",                 // 79
    "inclocal_wide",            // 80
    "incglobal",                // 81
    "incglobal_wide",           // 82
    "instanceof",               // 83
    "jmp_wide",                 // 84
    "jmp",                      // 85
    "jsr",                      // 86
    "lsh",                      // 87
    "mod",                      // 88
    "mul",                      // 89     
    "neg",                      // 90
    "newfunction",              // 91
    "pop",                      // 92
    "poptry",                   // 93
    "popwith",                  // 94
    "pushfalse",                // 95
    "pushdouble",               // 96
    "pushint",                  // 97
    "pushint_immed",            // 98
    "pushbyte",                 // 99
    "pushzero",                 // 100
    "pushone",                  // 101
    "pushnull",                 // 102
    "pushglobal",               // 103
    "pushstring",               // 104
    "pushstring_wide",          // 105
    "pushthis",                 // 106
    "pushnew",                  // 107
    "pushnewarray",             // 108
    "pushtrue",                 // 109
    "pushtry",                  // 110
    "pushundef",                // 111
    "pushwith",                 // 112
    "putelement",               // 113
    "putfield",                 // 114
    "putfield_wide",            // 115
    "constname",                // 116
    "putname",                  // 117
    "putlocal",                 // 118
    "putlocal_wide",            // 119
    "putglobal",                // 120
    "putglobal_wide",           // 121
    "puttemp",                  // 122
    "puttemp_wide",             // 123
    "ret",                      // 124
    "return",                   // 125
    "returnundef",              // 126
    "rsh",                      // 127
    "savetemp",                 // 128
    "setproto",                 // 129
    "sub",                      // 130
    "swap",                     // 131
    "testeq",                   // 132
    "testne",                   // 133
    "tonumber",                 // 134
    "throw",                    // 135
    "typeofname",               // 136
    "typeof",                   // 137
    "ursh",                     // 138
    "linenum",                  // 139     
    "getmethod",                // 140
    "getmethod_wide",           // 141
    "getelement_method",        // 142
    "call_java_constructor",    // 143
    "call_java_constructor_wide",// 144
    null                        // 145
  };

  /**
   * Looks up the mnemonic by the unsigned value of op's low byte. For example, Executable.SUB is
   * -126, and -126 & 0xFF is 130, which is "sub". An int above 255 is reduced to its low byte, so
   * 256 + 25 also yields "dup". OPCODE_LIMIT returns null. Low bytes 146 to 255 (signed -110 to
   * -1) fall outside the table and raise ArrayIndexOutOfBoundsException.
   */
  public static String nameOf(int op) {
    // The mask is needed because a byte widened to int keeps its sign. Without it, -126 would be a
    // negative index and the lookup would throw.
    return OPCODE_NAMES[(op & 0xFF)];
  }
}
