/*
 * Declares integer opcode constants, most named only by their number, with marker constants that
 * bound three ranges: LOW from 1 to 29, MID from 30 to 59 and HIGH from 100 to 150. Each marker
 * reuses the value of the first or last code in its range, so the markers add no new codes.
 */
package net.rim.codegen.nodes;

interface Opcodes
{
    /**
     * OP_0 lies below LOW_RANGE_START and falls in no range.
     */
    int OP_0 = 0;
    int OP_1 = 1;
    int LOW_RANGE_START = 1;
    int OP_2 = 2;
    int OP_3 = 3;
    int OP_4 = 4;
    int OP_5 = 5;
    int OP_6 = 6;
    int OP_7 = 7;
    int OP_8 = 8;
    int OP_9 = 9;
    int OP_10 = 10;
    int OP_11 = 11;
    int OP_12 = 12;
    int OP_13 = 13;
    int OP_14 = 14;
    int OP_15 = 15;
    int OP_16 = 16;
    int OP_17 = 17;
    int OP_18 = 18;
    int OP_19 = 19;
    /**
     * REF_ARGUMENTS through REF_ELEMENT, like DUP through DUP2 below, fall inside the low range.
     */
    int REF_ARGUMENTS = 20;
    int REF_LOCAL = 21;
    int REF_PROPERTY = 22;
    int REF_ELEMENT = 23;
    int OP_24 = 24;
    int DUP = 25;
    int DUP_X1 = 26;
    int DUP_X2 = 27;
    int DUP2 = 28;
    int OP_29 = 29;
    int LOW_RANGE_END = 29;
    int OP_30 = 30;
    int MID_RANGE_START = 30;
    int OP_31 = 31;
    int OP_32 = 32;
    /**
     * GET_ELEMENT, GET_PROPERTY and LOAD_LOCAL fall in the mid range, while their PUT_ and STORE_
     * counterparts fall in the high range.
     */
    int GET_ELEMENT = 33;
    int GET_PROPERTY = 34;
    int OP_35 = 35;
    int LOAD_LOCAL = 36;
    int OP_37 = 37;
    int OP_38 = 38;
    int OP_39 = 39;
    int OP_40 = 40;
    int OP_41 = 41;
    int OP_42 = 42;
    int OP_43 = 43;
    int OP_44 = 44;
    int OP_45 = 45;
    int OP_46 = 46;
    int OP_47 = 47;
    int OP_48 = 48;
    int OP_49 = 49;
    int OP_50 = 50;
    int OP_51 = 51;
    int OP_52 = 52;
    int OP_53 = 53;
    int OP_54 = 54;
    int OP_55 = 55;
    int OP_56 = 56;
    int OP_57 = 57;
    int OP_58 = 58;
    int OP_59 = 59;
    int MID_RANGE_END = 59;
    /**
     * No constants are declared from 60 to 99, so the high range begins after a gap.
     */
    int OP_100 = 100;
    int HIGH_RANGE_START = 100;
    int OP_101 = 101;
    int OP_102 = 102;
    int OP_103 = 103;
    int OP_104 = 104;
    int OP_105 = 105;
    int OP_106 = 106;
    int OP_107 = 107;
    int OP_108 = 108;
    /**
     * REF_EXPRESSION falls in the high range, apart from the other REF_ codes at 20 to 23.
     */
    int REF_EXPRESSION = 109;
    int OP_110 = 110;
    int OP_111 = 111;
    int OP_112 = 112;
    int PUT_ELEMENT = 113;
    int PUT_PROPERTY = 114;
    int OP_115 = 115;
    int OP_116 = 116;
    int STORE_LOCAL = 117;
    int OP_118 = 118;
    int OP_119 = 119;
    int OP_120 = 120;
    int OP_121 = 121;
    int OP_122 = 122;
    int OP_123 = 123;
    int OP_124 = 124;
    int OP_125 = 125;
    int OP_126 = 126;
    int OP_127 = 127;
    int OP_128 = 128;
    int OP_129 = 129;
    int OP_130 = 130;
    int OP_131 = 131;
    int OP_132 = 132;
    int OP_133 = 133;
    int OP_134 = 134;
    int OP_135 = 135;
    int OP_136 = 136;
    int OP_137 = 137;
    int OP_138 = 138;
    int OP_139 = 139;
    int OP_140 = 140;
    int OP_141 = 141;
    int OP_142 = 142;
    int OP_143 = 143;
    int OP_144 = 144;
    int OP_145 = 145;
    int OP_146 = 146;
    int OP_147 = 147;
    int OP_148 = 148;
    int OP_149 = 149;
    int OP_150 = 150;
    int HIGH_RANGE_END = 150;
    /**
     * Codes 200 to 207 come after HIGH_RANGE_END, no marker covers them, and nothing is declared
     * from 151 to 199.
     */
    int OP_200 = 200;
    int OP_201 = 201;
    int OP_202 = 202;
    int OP_203 = 203;
    int OP_204 = 204;
    int OP_205 = 205;
    int OP_206 = 206;
    int OP_207 = 207;
}
