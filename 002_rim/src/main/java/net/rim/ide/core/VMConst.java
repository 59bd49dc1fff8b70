/*
 * Holds the numeric codes that debugging code shares with a virtual machine: instruction opcodes,
 * request codes, status codes, paired version numbers for individual requests and features,
 * reference and thread flag bits, value type tags and profiling modes. Nothing here runs; other
 * classes compare raw integers against these names or send them. The groups reuse the same
 * numbers, so 0x82 is both StatusNone and ReqThreadStop, and 0xa0 is Op_ifnonnull,
 * ReqProcessGetHeapHighWater and StatusIdle. A value can only be read correctly once the caller
 * knows which group it belongs to. Groups that are numbered in sequence let a value double as an
 * array index.
 */
package net.rim.ide.core;

/**
 * Every field is implicitly public, static and final and is set from a constant expression, so
 * javac copies the value into each class that reads it. Changing a number here therefore has no
 * effect on already compiled users until they are rebuilt. Any class that implements the interface
 * can also use the names without qualification.
 */
public interface VMConst {
    /**
     * The opcode table runs from 0 up to 0xff with no gaps, one name per value, so a 256-entry
     * array indexed by an unsigned opcode byte has exactly one constant for each slot. Each value
     * equals its position in the list; for example the eleventh entry, Op_invokenative, is 0xa.
     */
    public static final int Op_breakpoint   = 0;
    /**
     * Call opcodes run from 0x1 to 0xd. Wherever a name has a _lib partner, the partner is the
     * base value plus one: Op_invokestatic 7 pairs with Op_invokestatic_lib 8, and Op_jumpspecial
     * 0xc with Op_jumpspecial_lib 0xd. Op_invokevirtual and Op_invokeinterface have no such
     * partner.
     */
    public static final int Op_invokevirtual = 1;
    public static final int Op_invokeinterface = 2;
    public static final int Op_invokenonvirtual = 3;
    public static final int Op_invokenonvirtual_lib = 4;
    public static final int Op_invokespecial = 5;
    public static final int Op_invokespecial_lib = 6;
    public static final int Op_invokestatic = 7;
    public static final int Op_invokestatic_lib = 8;
    public static final int Op_iinvokenative     = 9;
    public static final int Op_invokenative     = 0xa;
    public static final int Op_linvokenative    = 0xb;
    public static final int Op_jumpspecial      = 0xc;
    public static final int Op_jumpspecial_lib  = 0xd;
    /**
     * The enter forms come in base and _wide pairs one apart: 0xe and 0xf, then 0x10 and 0x11.
     * Op_enter_narrow sits far away at 0xdd, so a range check over 0xe to 0x11 does not catch
     * every name that contains "enter".
     */
    public static final int Op_enter            = 0xe;
    public static final int Op_enter_wide       = 0xf;
    public static final int Op_xenter           = 0x10;
    public static final int Op_xenter_wide      = 0x11;
    public static final int Op_synch            = 0x12;
    public static final int Op_synch_static     = 0x13;
    public static final int Op_clinit_wait      = 0x14;
    /**
     * Return opcodes fill 0x15 through 0x21 as one block. A test such as op >= Op_ireturn_bipush
     * && op <= Op_noenter_return matches all of them. Op_putfield_return at 0x5d lies outside that
     * block and needs its own check.
     */
    public static final int Op_ireturn_bipush   = 0x15;
    public static final int Op_ireturn_sipush   = 0x16;
    public static final int Op_ireturn_iipush   = 0x17;
    public static final int Op_ireturn          = 0x18;
    public static final int Op_ireturn_field    = 0x19;
    public static final int Op_ireturn_field_wide = 0x1a;
    public static final int Op_areturn          = 0x1b;
    public static final int Op_areturn_field    = 0x1c;
    public static final int Op_areturn_field_wide = 0x1d;
    public static final int Op_lreturn          = 0x1e;
    public static final int Op_return           = 0x1f;
    public static final int Op_clinit_return    = 0x20;
    public static final int Op_noenter_return   = 0x21;
    /**
     * The constant-push opcodes are not contiguous. Op_iconst_0 is 0x23 but Op_iconst_1 is 0x2c,
     * and the ldc and push forms lie between them. Op_iconst_1 cannot be computed as Op_iconst_0 +
     * 1.
     */
    public static final int Op_aconst_null      = 0x22;
    public static final int Op_iconst_0         = 0x23;
    public static final int Op_bipush           = 0x24;
    public static final int Op_sipush           = 0x25;
    public static final int Op_iipush           = 0x26;
    public static final int Op_lipush           = 0x27;
    public static final int Op_ldc              = 0x28;
    /**
     * Names of the form Op_unused_NN still carry their value, which keeps the table gap-free, and
     * the hex suffix in the name equals the assigned value: Op_unused_29 is 0x29.
     */
    public static final int Op_unused_29        = 0x29;
    public static final int Op_ldc_unicode      = 0x2a;
    public static final int Op_unused_2b        = 0x2b;
    public static final int Op_iconst_1         = 0x2c;
    public static final int Op_arrayinit        = 0x2d;
    public static final int Op_unused_2e        = 0x2e;
    public static final int Op_tableswitch      = 0x2f;
    public static final int Op_unused_30        = 0x30;
    /**
     * The general loads come in base and _wide pairs one apart, for int, reference and long:
     * 0x31/0x32, 0x33/0x34 and 0x35/0x36.
     */
    public static final int Op_iload            = 0x31;
    public static final int Op_iload_wide       = 0x32;
    public static final int Op_aload            = 0x33;
    public static final int Op_aload_wide       = 0x34;
    public static final int Op_lload            = 0x35;
    public static final int Op_lload_wide       = 0x36;
    /**
     * Op_iload_0 through Op_iload_7 are eight consecutive values, so the short form for slot n (0
     * to 7) is Op_iload_0 + n. For example, slot 5 gives 0x37 + 5 = 0x3c, which is Op_iload_5.
     * Slots above 7 have no short form here.
     */
    public static final int Op_iload_0          = 0x37;
    public static final int Op_iload_1          = 0x38;
    public static final int Op_iload_2          = 0x39;
    public static final int Op_iload_3          = 0x3a;
    public static final int Op_iload_4          = 0x3b;
    public static final int Op_iload_5          = 0x3c;
    public static final int Op_iload_6          = 0x3d;
    public static final int Op_iload_7          = 0x3e;
    /**
     * The reference short loads follow straight on from the int ones. Op_aload_0 + n covers slots
     * 0 to 7; for example Op_aload_0 + 6 = 0x3f + 6 = 0x45, which is Op_aload_6.
     */
    public static final int Op_aload_0          = 0x3f;
    public static final int Op_aload_1          = 0x40;
    public static final int Op_aload_2          = 0x41;
    public static final int Op_aload_3          = 0x42;
    public static final int Op_aload_4          = 0x43;
    public static final int Op_aload_5          = 0x44;
    public static final int Op_aload_6          = 0x45;
    public static final int Op_aload_7          = 0x46;
    /**
     * The general stores repeat the load layout 0x16 higher. Op_istore 0x47 is Op_iload 0x31 +
     * 0x16, and the same gap holds for the wide forms and for the aload/astore and lload/lstore
     * pairs.
     */
    public static final int Op_istore           = 0x47;
    public static final int Op_istore_wide      = 0x48;
    public static final int Op_astore           = 0x49;
    public static final int Op_astore_wide      = 0x4a;
    public static final int Op_lstore           = 0x4b;
    public static final int Op_lstore_wide      = 0x4c;
    /**
     * The short stores also use the rule base plus slot: Op_istore_0 + 3 = 0x4d + 3 = 0x50, which
     * is Op_istore_3. They are 0x16 above the matching short loads, for example 0x37 + 0x16 =
     * 0x4d.
     */
    public static final int Op_istore_0         = 0x4d;
    public static final int Op_istore_1         = 0x4e;
    public static final int Op_istore_2         = 0x4f;
    public static final int Op_istore_3         = 0x50;
    public static final int Op_istore_4         = 0x51;
    public static final int Op_istore_5         = 0x52;
    public static final int Op_istore_6         = 0x53;
    public static final int Op_istore_7         = 0x54;
    /**
     * Op_astore_0 through Op_astore_7 end at 0x5c, and the field opcodes begin at the next value,
     * 0x5d.
     */
    public static final int Op_astore_0         = 0x55;
    public static final int Op_astore_1         = 0x56;
    public static final int Op_astore_2         = 0x57;
    public static final int Op_astore_3         = 0x58;
    public static final int Op_astore_4         = 0x59;
    public static final int Op_astore_5         = 0x5a;
    public static final int Op_astore_6         = 0x5b;
    public static final int Op_astore_7         = 0x5c;
    /**
     * In the instance-field opcodes, each base name has a _wide partner at base plus one: putfield
     * 0x5f/0x60, lputfield 0x61/0x62, getfield 0x63/0x64, lgetfield 0x65/0x66. The same holds for
     * the two putfield_return forms and the two aload_0_getfield forms.
     */
    public static final int Op_putfield_return  = 0x5d;
    public static final int Op_putfield_return_wide = 0x5e;
    public static final int Op_putfield         = 0x5f;
    public static final int Op_putfield_wide    = 0x60;
    public static final int Op_lputfield        = 0x61;
    public static final int Op_lputfield_wide   = 0x62;
    public static final int Op_getfield         = 0x63;
    public static final int Op_getfield_wide    = 0x64;
    public static final int Op_lgetfield        = 0x65;
    public static final int Op_lgetfield_wide   = 0x66;
    public static final int Op_aload_0_getfield = 0x67;
    public static final int Op_aload_0_getfield_wide = 0x68;
    /**
     * In the static-field opcodes, the _lib partner is again base plus one, across four pairs from
     * 0x69 to 0x70. The long forms take the slots right after their int counterparts.
     */
    public static final int Op_putstatic        = 0x69;
    public static final int Op_putstatic_lib    = 0x6a;
    public static final int Op_lputstatic       = 0x6b;
    public static final int Op_lputstatic_lib   = 0x6c;
    public static final int Op_getstatic        = 0x6d;
    public static final int Op_getstatic_lib    = 0x6e;
    public static final int Op_lgetstatic       = 0x6f;
    public static final int Op_lgetstatic_lib   = 0x70;
    /**
     * Narrowing and widening between int and long come before the arithmetic block. The float and
     * double conversions are not here; they sit above 0xff.
     */
    public static final int Op_i2b              = 0x71;
    public static final int Op_i2s              = 0x72;
    public static final int Op_i2c              = 0x73;
    public static final int Op_i2l              = 0x74;
    public static final int Op_l2i              = 0x75;
    public static final int Op_ineg             = 0x76;
    public static final int Op_lneg             = 0x77;
    public static final int Op_iinc             = 0x78;
    public static final int Op_iinc_wide        = 0x79;
    /**
     * From 0x7a through 0x8f, each int operation has an even value and its long counterpart the
     * odd value right after it. Op_iadd 0x7a and Op_ladd 0x7b differ only in the lowest bit, as do
     * Op_iushr 0x8e and Op_lushr 0x8f. Within this range, op ^ 1 therefore switches between the
     * int and long forms. Op_iinc and Op_iinc_wide at 0x78/0x79 lie just below the range and do
     * not follow this pairing.
     */
    public static final int Op_iadd             = 0x7a;
    public static final int Op_ladd             = 0x7b;
    public static final int Op_isub             = 0x7c;
    public static final int Op_lsub             = 0x7d;
    public static final int Op_imul             = 0x7e;
    public static final int Op_lmul             = 0x7f;
    public static final int Op_idiv             = 0x80;
    public static final int Op_ldiv             = 0x81;
    public static final int Op_irem             = 0x82;
    public static final int Op_lrem             = 0x83;
    public static final int Op_iand             = 0x84;
    public static final int Op_land             = 0x85;
    public static final int Op_ior              = 0x86;
    public static final int Op_lor              = 0x87;
    public static final int Op_ixor             = 0x88;
    public static final int Op_lxor             = 0x89;
    public static final int Op_ishl             = 0x8a;
    public static final int Op_lshl             = 0x8b;
    public static final int Op_ishr             = 0x8c;
    public static final int Op_lshr             = 0x8d;
    public static final int Op_iushr            = 0x8e;
    public static final int Op_lushr            = 0x8f;
    /**
     * Conditional branches run from 0x91 to 0xa0. They are grouped by condition (eq, ne, gt, ge,
     * lt, le) rather than by operand kind, so the two-operand and zero-test forms alternate and no
     * fixed offset maps one to the other.
     */
    public static final int Op_lcmp             = 0x90;
    public static final int Op_if_icmpeq        = 0x91;
    public static final int Op_if_acmpeq        = 0x92;
    public static final int Op_ifeq             = 0x93;
    public static final int Op_if_icmpne        = 0x94;
    public static final int Op_if_acmpne        = 0x95;
    public static final int Op_ifne             = 0x96;
    public static final int Op_if_icmpgt        = 0x97;
    public static final int Op_ifgt             = 0x98;
    public static final int Op_if_icmpge        = 0x99;
    public static final int Op_ifge             = 0x9a;
    public static final int Op_if_icmplt        = 0x9b;
    public static final int Op_iflt             = 0x9c;
    public static final int Op_if_icmple        = 0x9d;
    public static final int Op_ifle             = 0x9e;
    public static final int Op_ifnull           = 0x9f;
    public static final int Op_ifnonnull        = 0xa0;
    /**
     * Op_goto and Op_goto_w are adjacent. The two lookupswitch forms follow, while Op_tableswitch
     * sits far lower at 0x2f.
     */
    public static final int Op_goto             = 0xa1;
    public static final int Op_goto_w           = 0xa2;
    public static final int Op_lookupswitch_short = 0xa3;
    public static final int Op_lookupswitch     = 0xa4;
    /**
     * The array-creation opcodes again put each _lib partner at base plus one: newarray_object
     * 0xa8/0xa9 and multianewarray_object 0xaa/0xab.
     */
    public static final int Op_newarray         = 0xa5;
    public static final int Op_multianewarray   = 0xa6;
    public static final int Op_arraylength      = 0xa7;
    public static final int Op_newarray_object  = 0xa8;
    public static final int Op_newarray_object_lib = 0xa9;
    public static final int Op_multianewarray_object = 0xaa;
    public static final int Op_multianewarray_object_lib = 0xab;
    /**
     * The loads list byte, short, char, but the stores list byte, char, short. As a result, the
     * distance from load to store is 6 for byte (0xac to 0xb2), 7 for short (0xad to 0xb4) and 5
     * for char (0xae to 0xb3). A store code cannot be made by adding one constant to the load
     * code.
     */
    public static final int Op_baload           = 0xac;
    public static final int Op_saload           = 0xad;
    public static final int Op_caload           = 0xae;
    public static final int Op_iaload           = 0xaf;
    public static final int Op_aaload           = 0xb0;
    public static final int Op_laload           = 0xb1;
    public static final int Op_bastore          = 0xb2;
    public static final int Op_castore          = 0xb3;
    public static final int Op_sastore          = 0xb4;
    public static final int Op_iastore          = 0xb5;
    public static final int Op_aastore          = 0xb6;
    public static final int Op_lastore          = 0xb7;
    /**
     * Op_new and Op_clinit each have a _lib partner at base plus one: 0xb8/0xb9 and 0xba/0xbb.
     */
    public static final int Op_new              = 0xb8;
    public static final int Op_new_lib          = 0xb9;
    public static final int Op_clinit           = 0xba;
    public static final int Op_clinit_lib       = 0xbb;
    public static final int Op_athrow           = 0xbc;
    /**
     * Type-test and cast opcodes fill 0xbd through 0xc9. Where a _lib partner exists it is base
     * plus one, for example Op_checkcast 0xc1 and Op_checkcast_lib 0xc2. Op_checkcastbranch_array
     * at 0xc5 has no partner, so the pairing shifts after it.
     */
    public static final int Op_instanceof_array   = 0xbd;
    public static final int Op_checkcast_array   = 0xbe;
    public static final int Op_instanceof      = 0xbf;
    public static final int Op_instanceof_lib      = 0xc0;
    public static final int Op_checkcast      = 0xc1;
    public static final int Op_checkcast_lib      = 0xc2;
    public static final int Op_checkcastbranch      = 0xc3;
    public static final int Op_checkcastbranch_lib      = 0xc4;
    public static final int Op_checkcastbranch_array      = 0xc5;
    public static final int Op_instanceof_arrayobject   = 0xc6;
    public static final int Op_instanceof_arrayobject_lib   = 0xc7;
    public static final int Op_checkcast_arrayobject   = 0xc8;
    public static final int Op_checkcast_arrayobject_lib   = 0xc9;
    /**
     * The monitor opcodes are followed by the stack-shuffling block, Op_nop 0xcc through Op_swap
     * 0xd5, in the same relative order as the standard JVM dup family.
     */
    public static final int Op_monitorenter   = 0xca;
    public static final int Op_monitorexit     = 0xcb;
    public static final int Op_nop              = 0xcc;
    public static final int Op_pop              = 0xcd;
    public static final int Op_pop2             = 0xce;
    public static final int Op_dup              = 0xcf;
    public static final int Op_dup2             = 0xd0;
    public static final int Op_dup_x1           = 0xd1;
    public static final int Op_dup_x2           = 0xd2;
    public static final int Op_dup2_x1          = 0xd3;
    public static final int Op_dup2_x2          = 0xd4;
    public static final int Op_swap             = 0xd5;
    /**
     * From 0xd7 to 0xdf come individual opcodes that are not grouped with their relatives.
     * Op_invokestaticqc and its _lib form keep the base-plus-one pairing at 0xdb/0xdc.
     */
    public static final int Op_unused_d6        = 0xd6;
    public static final int Op_isreal   = 0xd7;
    public static final int Op_op01xx = 0xd8;
    public static final int Op_stringlength = 0xd9;
    public static final int Op_stringaload = 0xda;
    public static final int Op_invokestaticqc  = 0xdb;
    public static final int Op_invokestaticqc_lib = 0xdc;
    public static final int Op_enter_narrow = 0xdd;
    public static final int Op_invokevirtual_short = 0xde;
    public static final int Op_ldc_nullstr = 0xdf;
    /**
     * Names Op_unused_e0 through Op_unused_f9 take up 26 consecutive values, from 0xe0 to 0xf9.
     */
    public static final int Op_unused_e0        = 0xe0;
    public static final int Op_unused_e1        = 0xe1;
    public static final int Op_unused_e2        = 0xe2;
    public static final int Op_unused_e3        = 0xe3;
    public static final int Op_unused_e4        = 0xe4;
    public static final int Op_unused_e5        = 0xe5;
    public static final int Op_unused_e6        = 0xe6;
    public static final int Op_unused_e7        = 0xe7;
    public static final int Op_unused_e8        = 0xe8;
    public static final int Op_unused_e9        = 0xe9;
    public static final int Op_unused_ea        = 0xea;
    public static final int Op_unused_eb        = 0xeb;
    public static final int Op_unused_ec        = 0xec;
    public static final int Op_unused_ed        = 0xed;
    public static final int Op_unused_ee        = 0xee;
    public static final int Op_unused_ef        = 0xef;
    public static final int Op_unused_f0        = 0xf0;
    public static final int Op_unused_f1        = 0xf1;
    public static final int Op_unused_f2        = 0xf2;
    public static final int Op_unused_f3        = 0xf3;
    public static final int Op_unused_f4        = 0xf4;
    public static final int Op_unused_f5        = 0xf5;
    public static final int Op_unused_f6        = 0xf6;
    public static final int Op_unused_f7        = 0xf7;
    public static final int Op_unused_f8        = 0xf8;
    public static final int Op_unused_f9        = 0xf9;
    /**
     * The top of the one-byte range, 0xfa to 0xff, is shared by Op_halt, Op_threaddeath, the two
     * errOp values and two more unused-named slots, which ends the table at 0xff.
     */
    public static final int Op_halt             = 0xfa;
    public static final int Op_threaddeath      = 0xfb;
    public static final int Op_errOp1           = 0xfc;
    public static final int Op_errOp2           = 0xfd;
    public static final int Op_unused_fe        = 0xfe;
    public static final int Op_unused_ff        = 0xff;
    /**
     * The codes from here go past 0xff and reach 0x123, which is 36 more values. An unsigned byte
     * tops out at 255, so none of these fits in a single byte, and any table sized 256 has no slot
     * for them.
     */
    public static final int Op_fadd = 0x100;
    public static final int Op_dadd = 0x101;
    public static final int Op_fsub = 0x102;
    public static final int Op_dsub = 0x103;
    public static final int Op_fmul = 0x104;
    public static final int Op_dmul = 0x105;
    public static final int Op_fdiv = 0x106;
    public static final int Op_ddiv = 0x107;
    public static final int Op_frem = 0x108;
    public static final int Op_drem = 0x109;
    /**
     * The float and double operations from 0x100 to 0x10b use the parity rule of the int/long
     * block: float is even and double the odd value after it. For example, Op_fmul 0x104 and
     * Op_dmul 0x105, so op ^ 1 switches between them.
     */
    public static final int Op_fneg = 0x10a;
    public static final int Op_dneg = 0x10b;
    /**
     * Conversions that involve float or double run from 0x10c to 0x115, in the order source int,
     * long, float, double.
     */
    public static final int Op_i2f = 0x10c;
    public static final int Op_i2d = 0x10d;
    public static final int Op_l2f = 0x10e;
    public static final int Op_l2d = 0x10f;
    public static final int Op_f2i = 0x110;
    public static final int Op_f2l = 0x111;
    public static final int Op_f2d = 0x112;
    public static final int Op_d2i = 0x113;
    public static final int Op_d2l = 0x114;
    public static final int Op_d2f = 0x115;
    /**
     * The floating compare forms come as l/g pairs, float first: fcmpl 0x116, fcmpg 0x117, dcmpl
     * 0x118, dcmpg 0x119.
     */
    public static final int Op_fcmpl = 0x116;
    public static final int Op_fcmpg = 0x117;
    public static final int Op_dcmpl = 0x118;
    public static final int Op_dcmpg = 0x119;
    /**
     * The last opcodes run 0x11a to 0x123. Op_ldc_class and Op_ldc_class_lib at 0x122/0x123 keep
     * the base-plus-one _lib pairing.
     */
    public static final int Op_stringarrayinit = 0x11A;
    public static final int Op_jmpback = 0x11B;
    public static final int Op_jmpforward = 0x11C;
    public static final int Op_dconst_0 = 0x11D;
    public static final int Op_dconst_1 = 0x11E;
    public static final int Op_fconst_0 = 0x11F;
    public static final int Op_fconst_1 = 0x120;
    public static final int Op_fconst_2 = 0x121;
    public static final int Op_ldc_class = 0x122;
    public static final int Op_ldc_class_lib = 0x123;

    /**
     * Request codes run from 0 to 0xb0 with no gaps, 177 values in all. ReqNone is 0, so a zeroed
     * integer reads as that request. Many request codes have an XMajor/XMinor pair further down
     * carrying the same name.
     */
    public static final int ReqNone = 0;
    public static final int ReqInfo = 1;
    public static final int ReqGo = 2;
    /**
     * The three stepping requests are consecutive, 3 to 5, between ReqGo and ReqContinue.
     */
    public static final int ReqStepInto = 3;
    public static final int ReqStepOver = 4;
    public static final int ReqStepOut = 5;
    public static final int ReqContinue = 6;
    public static final int ReqGetProcesses = 7;
    public static final int ReqGetThreads = 8;
    public static final int ReqGetModules = 9;
    public static final int ReqGetThread = 0xa;
    public static final int ReqSetThread = 0xb;
    /**
     * The frame requests from 0xc to 0x18 come in get/set groups. Long variants have their own
     * codes, for example ReqFrameGetLocal 0x12 and ReqFrameGetLongLocal 0x13.
     */
    public static final int ReqThreadFrames = 0xc;
    public static final int ReqThreadProcess = 0xd;
    public static final int ReqThreadState = 0xe;
    public static final int ReqFrameModule = 0xf;
    public static final int ReqFrameIP = 0x10;
    public static final int ReqFrameNumLocals = 0x11;
    public static final int ReqFrameGetLocal = 0x12;
    public static final int ReqFrameGetLongLocal = 0x13;
    public static final int ReqFrameSetLocal = 0x14;
    public static final int ReqFrameSetLongLocal = 0x15;
    public static final int ReqFrameNumStack = 0x16;
    public static final int ReqFrameGetStack = 0x17;
    public static final int ReqFrameSetStack = 0x18;
    /**
     * Object and array field access repeats the frame layout, with separate codes for long values:
     * get 0x1b, get long 0x1c, set 0x1d, set long 0x1e.
     */
    public static final int ReqModuleName = 0x19;
    public static final int ReqObjectType = 0x1a;
    public static final int ReqObjectGetField = 0x1b;
    public static final int ReqObjectGetLongField = 0x1c;
    public static final int ReqObjectSetField = 0x1d;
    public static final int ReqObjectSetLongField = 0x1e;
    public static final int ReqArrayGetElement = 0x1f;
    public static final int ReqArraySetElement = 0x20;
    /**
     * Breakpoint and watch set/clear codes come in adjacent pairs, with set first: 0x21/0x22 and
     * 0x23/0x24.
     */
    public static final int ReqBreakSet = 0x21;
    public static final int ReqBreakClear = 0x22;
    public static final int ReqWatchBreakSet = 0x23;
    public static final int ReqWatchBreakClear = 0x24;
    public static final int ReqReadCode = 0x25;
    public static final int ReqGetStatic = 0x26;
    public static final int ReqGetLongStatic = 0x27;
    public static final int ReqSetStatic = 0x28;
    public static final int ReqSetLongStatic = 0x29;
    public static final int ReqNewString = 0x2a;
    public static final int ReqGetException = 0x2b;
    public static final int ReqGetObject = 0x2c;
    public static final int ReqSetIP = 0x2d;
    public static final int ReqGetMemStats = 0x2e;
    public static final int ReqGC = 0x2f;
    /**
     * The profile requests fill 0x30 to 0x34. ReqSetProfileType sits among them, and the
     * VMProfileType values near the end of the interface are the numbered profiling modes.
     */
    public static final int ReqGetProfileSummary = 0x30;
    public static final int ReqGetProfileFlat = 0x31;
    public static final int ReqGetProfileCalls = 0x32;
    public static final int ReqSetProfileType = 0x33;
    public static final int ReqClearProfileInfo = 0x34;
    /**
     * The reference-walk and code-reference requests fill 0x35 to 0x3f.
     */
    public static final int ReqNextValidRef = 0x35;
    public static final int ReqNumValidRefs = 0x36;
    public static final int ReqRefAllocWhere = 0x37;
    public static final int ReqRefAllocPid = 0x38;
    public static final int ReqRefInfo = 0x39;
    public static final int ReqNextRefInGroup = 0x3a;
    public static final int ReqNextCodeReference = 0x3b;
    public static final int ReqCodeReferenceThread = 0x3c;
    public static final int ReqCodeReferenceOffset = 0x3d;
    public static final int ReqCodeReferenceModule = 0x3e;
    public static final int ReqCodeReferenceInfo = 0x3f;
    public static final int ReqGetString = 0x40;
    public static final int ReqProcessGetHeapSize = 0x41;
    public static final int ReqProcessGetHeapQuota = 0x42;
    public static final int ReqProcessObjects = 0x43;
    public static final int ReqCatchExceptions = 0x44;
    public static final int ReqBreakOnNew = 0x45;
    public static final int ReqPrintStrings = 0x46;
    /**
     * The event-log requests fill 0x47 to 0x4f. ReqEventLogInfoBig was added much later at 0xa8
     * with its own version pair.
     */
    public static final int ReqNextEventLog = 0x47;
    public static final int ReqEventLogGetNumEntries = 0x48;
    public static final int ReqEventLogInfo = 0x49;
    public static final int ReqEventLogNumFrames = 0x4a;
    public static final int ReqEventLogExceptionModule = 0x4b;
    public static final int ReqEventLogExceptionClass = 0x4c;
    public static final int ReqEventLogFrameModule = 0x4d;
    public static final int ReqEventLogFrameIP = 0x4e;
    public static final int ReqEventLogDetailMessage = 0x4f;
    public static final int ReqObjectOwner = 0x50;
    public static final int ReqInterlacedSyncInfo = 0x51;
    /**
     * ReqVerifyLogin and ReqLoginRequest are adjacent, at 0x52 and 0x53. The VMDebugLogin and
     * VMDebugPassword numbers further down are separate small enumerations that start at 0.
     */
    public static final int ReqVerifyLogin = 0x52;
    public static final int ReqLoginRequest = 0x53;
    public static final int ReqBreakOnGC = 0x54;
    public static final int ReqNextMonitor = 0x55;
    public static final int ReqProcessName = 0x56;
    public static final int ReqObjectWaiters = 0x57;
    public static final int ReqObjectSynchers = 0x58;
    public static final int ReqStringType = 0x59;
    public static final int ReqReturnValue = 0x5a;
    public static final int ReqReturnLocation = 0x5b;
    public static final int ReqCodeReferenceLocal = 0x5c;
    public static final int ReqCodeReferenceWhere = 0x5d;
    public static final int ReqObjectSize = 0x5e;
    /**
     * The bulk-object-load names use four consecutive codes, 0x5f to 0x62. ReqBulkObjectLoadEx at
     * 0x8c sits elsewhere and has its own version pair.
     */
    public static final int ReqBulkObjectLoad = 0x5f;
    public static final int ReqBulkObjectLoadNext = 0x60;
    public static final int ReqBulkObjectLoadDone = 0x61;
    public static final int ReqBulkObjectLoadNextCodeRef = 0x62;
    public static final int ReqFindPath = 0x63;
    public static final int ReqBulkTraceInfoLoad = 0x64;
    public static final int ReqRefInfoEx = 0x65;
    public static final int ReqGetCharArrayElements = 0x66;
    public static final int ReqRecursiveObjectSize = 0x67;
    public static final int ReqGetObjNumberMask = 0x68;
    public static final int ReqGetReflectParms = 0x69;
    public static final int ReqPutReflectName = 0x6a;
    public static final int ReqPutReflectValue = 0x6b;
    public static final int ReqExit = 0x6c;
    public static final int ReqGetModulesEx = 0x6d;
    public static final int ReqGetModulePath = 0x6e;
    public static final int ReqGetSimulatorSessionName = 0x6f;
    public static final int ReqPrimeRecursiveObjectSizes = 0x70;
    public static final int ReqBulkGetProfileFlat = 0x71;
    public static final int ReqBulkGetProfileCalls = 0x72;
    public static final int ReqObjectOwnCount = 0x73;
    public static final int ReqGetExceptionEx = 0x74;
    /**
     * Requests from 0x75 to 0x7a have version pairs. ReqUnused01 at 0x7b keeps the sequence
     * unbroken.
     */
    public static final int ReqInvokeMethod = 0x75;
    public static final int ReqClassObjectType = 0x76;
    public static final int ReqClassObject = 0x77;
    public static final int ReqNewClassInstance = 0x78;
    public static final int ReqNewArrayInstance = 0x79;
    public static final int ReqEnableGC = 0x7a;
    public static final int ReqUnused01 = 0x7b;
    public static final int ReqFieldWatch = 0x7c;
    public static final int ReqFieldWatchInfo = 0x7d;
    public static final int ReqGetPendingString = 0x7e;
    /**
     * Thread freeze, thaw, count, stop and interrupt fill 0x7f to 0x83. No request is named
     * ReqThreadControl, but the ReqThreadControlMajor/Minor pair below carries that name.
     */
    public static final int ReqThreadFreeze = 0x7f;
    public static final int ReqThreadThaw = 0x80;
    public static final int ReqThreadFreezeCount = 0x81;
    public static final int ReqThreadStop = 0x82;
    public static final int ReqThreadInterrupt = 0x83;
    public static final int ReqThreadTotalCPU = 0x84;
    public static final int ReqThreadRecentCPU = 0x85;
    public static final int ReqProcessGetTotalCPU = 0x86;
    public static final int ReqProcessGetRecentCPU = 0x87;
    public static final int ReqGetScreen = 0x88;
    public static final int ReqPushEvent = 0x89;
    public static final int ReqGetHWID = 0x8a;
    public static final int ReqBreakOnIdle = 0x8b;
    public static final int ReqBulkObjectLoadEx = 0x8c;
    public static final int ReqGetModulesExEx = 0x8d;
    public static final int ReqGetMaxPasswordAttempts = 0x8e;
    public static final int ReqSetInvokeMethodHeapCap = 0x8f;
    public static final int ReqIncludeProcessIdInObjectBatch = 0x90;
    public static final int ReqGetRawSampleData = 0x91;
    public static final int ReqGetGCRoots = 0x92;
    public static final int ReqGetInterruptReason = 0x93;
    /**
     * The names ending in Big from 0x94 to 0x9d repeat earlier requests under new codes. For
     * example, ReqGetProcesses 7 becomes ReqGetProcessesBig 0x94. All ten share the version pair
     * (1, 40).
     */
    public static final int ReqGetProcessesBig = 0x94;
    public static final int ReqProcessObjectsBig = 0x95;
    public static final int ReqProcessGetTotalCPUBig = 0x96;
    public static final int ReqProcessGetRecentCPUBig = 0x97;
    public static final int ReqProcessGetHeapSizeBig = 0x98;
    public static final int ReqProcessGetHeapQuotaBig = 0x99;
    public static final int ReqGetThreadsBig = 0x9a;
    public static final int ReqObjectWaitersBig = 0x9b;
    public static final int ReqObjectSynchersBig = 0x9c;
    public static final int ReqReadCodeBig = 0x9d;
    public static final int ReqEnableNativeProfiling = 0x9e;
    public static final int ReqGetNativeProfileData = 0x9f;
    public static final int ReqProcessGetHeapHighWater = 0xa0;
    public static final int ReqProcessGetTotalAllocations = 0xa1;
    public static final int ReqProcessClearHeapHighWater = 0xa2;
    public static final int ReqProcessClearTotalAllocations = 0xa3;
    public static final int ReqProcessClearTotalCPU = 0xa4;
    public static final int ReqGetSampleDumpName = 0xa5;
    /**
     * From 0xa5 to the last code, 0xb0, each request has its own version pair. The last two share
     * minor 54, which equals DebugAPIVersionMinor.
     */
    public static final int ReqBork = 0xa6;
    public static final int ReqGetGCRootsBig = 0xa7;
    public static final int ReqEventLogInfoBig = 0xa8;
    public static final int ReqGetEntireArray = 0xa9;
    public static final int ReqGetStaticAllProcesses = 0xaa;
    public static final int ReqGetStaticAllProcessesLong = 0xab;
    public static final int ReqGetStringWithTime = 0xac;
    public static final int ReqGetPendingStringWithTime = 0xad;
    public static final int ReqGetThreadFlags = 0xae;
    public static final int ReqClassInfo = 0xaf;
    public static final int ReqMethodFromIP = 0xb0;

    /**
     * Status codes fill 0x82 to 0xa0, 31 consecutive values. They overlap in number with request
     * codes 0x82 to 0xa0 and with opcodes, so a status can only be told apart by where it was
     * read.
     */
    public static final int StatusNone               = 0x82;
    public static final int StatusException          = 0x83;
    public static final int StatusRunning            = 0x84;
    public static final int StatusBreak              = 0x85;
    public static final int StatusStep               = 0x86;
    public static final int StatusNew                = 0x87;
    public static final int StatusTerminate          = 0x88;
    public static final int StatusModuleLoad         = 0x89;
    public static final int StatusInterrupt          = 0x8a;
    public static final int StatusInterlacedSync     = 0x8b;
    public static final int StatusDangerousWait      = 0x8c;
    public static final int StatusPrintString        = 0x8d;
    public static final int StatusBeforeGC           = 0x8e;
    public static final int StatusAfterGC            = 0x8f;
    /**
     * The thread-state statuses are grouped in the range 0x90 to 0x96.
     */
    public static final int StatusThreadRunning      = 0x90;
    public static final int StatusThreadSleeping     = 0x91;
    public static final int StatusThreadWaiting      = 0x92;
    public static final int StatusThreadDead         = 0x93;
    public static final int StatusThreadWaitingToEnter  = 0x94;
    public static final int StatusThreadInterrupted     = 0x95;
    public static final int StatusThreadPendingInterrupt= 0x96;
    /**
     * The StatusRequest names fill 0x97 to 0x9c, and the field watch statuses follow at 0x9d and
     * 0x9e.
     */
    public static final int StatusRequestPrivateFieldName = 0x97;
    public static final int StatusRequestPrivateMethodName = 0x98;
    public static final int StatusRequestNumFinalStatics = 0x99;
    public static final int StatusRequestFinalStaticValue = 0x9a;
    public static final int StatusRequestFinalStaticName = 0x9b;
    public static final int StatusRequestFinalStaticType = 0x9c;
    public static final int StatusFieldModify        = 0x9d;
    public static final int StatusFieldAccess        = 0x9e;
    public static final int StatusStartup            = 0x9f;
    public static final int StatusIdle               = 0xa0;

    /**
     * DebugBuffSize is 1024, which is 2 to the power 10. DebugMaxBreakOnWrite is a limit of 16.
     */
    public static final int DebugBuffSize          = 1024;
    public static final int DebugMaxBreakOnWrite    = 16;
    /**
     * The overall debug API level is 1.54. Version pairs below can be compared against it. For
     * example, ReqGetProcessesBig at (1, 40) is lower, and ReqClassInfo at (1, 54) is equal.
     */
    public static final int DebugAPIVersionMajor    = 1;
    public static final int DebugAPIVersionMinor    = 54;
    /**
     * These twelve reference flags are the single bits from 1 to 2048, bits 0 to 11. They can be
     * combined with | and tested with &. For example, a valid string reference is 1 | 128 = 129,
     * and (129 & VMDebugRefIsString) != 0. Setting all twelve gives 4095.
     */
    public static final int VMDebugRefIsValid = 1;
    public static final int VMDebugRefIsGrouped = 2;
    public static final int VMDebugRefReachableByStatic = 4;
    public static final int VMDebugRefReachableByFrame = 8;
    public static final int VMDebugRefIsPersistent = 16;
    public static final int VMDebugRefIsRAM = 32;
    public static final int VMDebugRefIsArrayPiece = 64;
    public static final int VMDebugRefIsString = 128;
    public static final int VMDebugRefIsThread = 256;
    public static final int VMDebugRefIsProcess = 512;
    public static final int VMDebugRefIsPlaintext = 1024;
    public static final int VMDebugRefIsCode = 2048;

    /**
     * The target kinds are consecutive values from 0 to 3.
     */
    public static final int VMDebugIsSimulator = 0;
    public static final int VMDebugIsDevice = 1;
    public static final int VMDebugIsSecureDevice = 2;
    public static final int VMDebugIsReleaseSimulator = 3;

    /**
     * The login, interrupt-reason and password enumerations each start at 0, so 0 means
     * VMDebugLoginNotAllowed, VMDebugInterruptDeadlock or VMDebugPasswordNotRequired depending on
     * which value is being read. The interrupt reasons run from 0 to 7.
     */
    public static final int VMDebugLoginNotAllowed = 0;
    public static final int VMDebugLoginChallengeResponse = 1;
    public static final int VMDebugLoginSendHash = 2;
    public static final int VMDebugLoginSendHashEx = 3;
    public static final int VMDebugInterruptDeadlock = 0;
    public static final int VMDebugInterruptInterlacedSync = 1;
    public static final int VMDebugInterruptRequested = 2;
    public static final int VMDebugInterruptRequestedByJava = 3;
    public static final int VMDebugInterruptSamplesOverflow = 4;
    public static final int VMDebugInterruptMessageToss = 5;
    public static final int VMDebugInterruptUnrecovered = 6;
    public static final int VMDebugInterruptDumpSamples = 7;
    public static final int VMDebugPasswordNotRequired = 0;
    public static final int VMDebugPasswordRequired = 1;
    public static final int VMDebugPasswordRequiredEx = 2;

    /**
     * Each Major/Minor pair is two plain ints, and every Major in this block is 1. Where a pair
     * shares a request's name, the request code itself is defined above. Several requests share
     * one minor: ReqObjectWaiters and ReqObjectSynchers are both (1, 1).
     */
    public static final int ReqNextMonitorMajor = 1;
    public static final int ReqNextMonitorMinor = 1;
    public static final int ReqObjectWaitersMajor = 1;
    public static final int ReqObjectWaitersMinor = 1;
    public static final int ReqObjectSynchersMajor = 1;
    public static final int ReqObjectSynchersMinor = 1;
    public static final int ReqProcessNameMajor = 1;
    public static final int ReqProcessNameMinor = 2;
    public static final int ReqStringTypeMajor = 1;
    public static final int ReqStringTypeMinor = 3;
    public static final int ReqReturnValueMajor = 1;
    public static final int ReqReturnValueMinor = 4;
    public static final int ReqReturnLocationMajor = 1;
    public static final int ReqReturnLocationMinor = 4;
    public static final int ReqCodeReferenceLocalMajor = 1;
    public static final int ReqCodeReferenceLocalMinor = 5;
    public static final int ReqCodeReferenceWhereMajor = 1;
    public static final int ReqCodeReferenceWhereMinor = 5;
    public static final int ReqBulkObjectLoadMajor = 1;
    public static final int ReqBulkObjectLoadMinor = 6;
    public static final int ReqFindPathMajor = 1;
    public static final int ReqFindPathMinor = 7;
    public static final int ReqBulkTraceInfoLoadMajor = 1;
    public static final int ReqBulkTraceInfoLoadMinor = 8;
    public static final int ReqRefInfoExMajor = 1;
    public static final int ReqRefInfoExMinor = 8;
    public static final int ReqGetCharArrayElementsMajor = 1;
    public static final int ReqGetCharArrayElementsMinor = 8;
    /**
     * Some pairs have no matching request code, for example VMSetsUpFrameOnEnterInstruction and
     * VMBulkLoadSendsRefInfoEx. They name a behavior or capability rather than a request.
     */
    public static final int VMSetsUpFrameOnEnterInstructionMajor = 1;
    public static final int VMSetsUpFrameOnEnterInstructionMinor = 9;
    public static final int ReqRecursiveObjectSizeMajor = 1;
    public static final int ReqRecursiveObjectSizeMinor = 10;
    public static final int ReqGetObjNumberMaskMajor = 1;
    public static final int ReqGetObjNumberMaskMinor = 11;
    public static final int VMBulkLoadSendsRefInfoExMajor = 1;
    public static final int VMBulkLoadSendsRefInfoExMinor = 12;
    public static final int ReqExitMajor = 1;
    public static final int ReqExitMinor = 13;
    /**
     * The profile-mode pairs match the VMProfileType values of the same name. TimeWithNative
     * (value 8) is (1, 14), Nothing (9) is (1, 24), PageFaults (10) is (1, 35) and Sample (11) is
     * (1, 37). VMProfileTypeSampleNoBreaks has no pair.
     */
    public static final int VMProfileTypeTimeWithNativeMajor = 1;
    public static final int VMProfileTypeTimeWithNativeMinor = 14;
    public static final int ReqGetModulesExMajor = 1;
    public static final int ReqGetModulesExMinor = 15;
    public static final int ReqGetModulePathMajor = 1;
    public static final int ReqGetModulePathMinor = 16;
    public static final int ReqGetSimulatorSessionNameMajor = 1;
    public static final int ReqGetSimulatorSessionNameMinor = 17;
    public static final int ReqPrimeRecursiveObjectSizesMajor = 1;
    public static final int ReqPrimeRecursiveObjectSizesMinor = 18;
    public static final int ReqBulkGetProfileFlatMajor = 1;
    public static final int ReqBulkGetProfileFlatMinor = 19;
    public static final int ReqBulkGetProfileCallsMajor = 1;
    public static final int ReqBulkGetProfileCallsMinor = 19;
    public static final int ReqObjectOwnCountMajor = 1;
    public static final int ReqObjectOwnCountMinor = 20;
    public static final int ReqGetExceptionExMajor = 1;
    public static final int ReqGetExceptionExMinor = 20;
    public static final int ReqInvokeMethodMajor = 1;
    public static final int ReqInvokeMethodMinor = 20;
    public static final int ReqClassObjectTypeMajor = 1;
    public static final int ReqClassObjectTypeMinor = 21;
    public static final int ReqClassObjectMajor = 1;
    public static final int ReqClassObjectMinor = 21;
    public static final int ReqNewClassInstanceMajor = 1;
    public static final int ReqNewClassInstanceMinor = 99;
    public static final int ReqNewArrayInstanceMajor = 1;
    public static final int ReqNewArrayInstanceMinor = 99;
    public static final int ReqEnableGCMajor = 1;
    public static final int ReqEnableGCMinor = 99;
    public static final int ReqThreadControlMajor = 1;
    public static final int ReqThreadControlMinor = 99;
    public static final int ReqFieldWatchMajor = 1;
    public static final int ReqFieldWatchMinor = 22;
    public static final int ReqFieldWatchInfoMajor = 1;
    public static final int ReqFieldWatchInfoMinor = 22;
    public static final int ReqGetPendingStringMajor = 1;
    public static final int ReqGetPendingStringMinor = 23;
    public static final int VMProfileTypeNothingMajor = 1;
    public static final int VMProfileTypeNothingMinor = 24;
    /**
     * These three values are mixed in among the version pairs. VM_SERIAL_DEBUG_ESCAPE, at 0xa5,
     * has the same number as Op_newarray and ReqGetSampleDumpName, so any code that matches raw
     * values must know which group it is reading.
     */
    public static final int VM_SERIAL_DEBUG_ESCAPE = 0xa5;
    public static final int VM_SERIAL_DEBUG_INTERRUPT = 2;
    public static final int VM_SERIAL_DEBUG_ESCAPE_ESCAPE = 1;
    public static final int ReqProcessGetTotalCPUMajor = 1;
    public static final int ReqProcessGetTotalCPUMinor = 25;
    public static final int ReqProcessGetRecentCPUMajor = 1;
    public static final int ReqProcessGetRecentCPUMinor = 25;
    public static final int ReqThreadTotalCPUMajor = 1;
    public static final int ReqThreadTotalCPUMinor = 25;
    public static final int ReqThreadRecentCPUMajor = 1;
    public static final int ReqThreadRecentCPUMinor = 25;
    public static final int ReqGetScreenMajor = 1;
    public static final int ReqGetScreenMinor = 29;
    public static final int ReqPushEventMajor = 1;
    public static final int ReqPushEventMinor = 29;
    public static final int ReqGetHWIDMajor = 1;
    public static final int ReqGetHWIDMinor = 29;
    public static final int ReqBreakOnIdleMajor = 1;
    public static final int ReqBreakOnIdleMinor = 29;
    public static final int ReqBulkObjectLoadExMajor = 1;
    public static final int ReqBulkObjectLoadExMinor = 30;
    public static final int ReqGetModulesExExMajor = 1;
    public static final int ReqGetModulesExExMinor = 31;
    public static final int ReqGetMaxPasswordAttemptsMajor = 1;
    public static final int ReqGetMaxPasswordAttemptsMinor = 32;
    /**
     * ReqFindPathFixed has a version pair, (1, 33), but no request code of its own; ReqFindPath
     * 0x63 is the only code with that stem.
     */
    public static final int ReqFindPathFixedMajor = 1;
    public static final int ReqFindPathFixedMinor = 33;
    public static final int ReqSetInvokeMethodHeapCapMajor = 1;
    public static final int ReqSetInvokeMethodHeapCapMinor = 34;
    public static final int VMProfileTypePageFaultsMajor = 1;
    public static final int VMProfileTypePageFaultsMinor = 35;
    public static final int VMObjectHasProcessInfoMajor = 1;
    public static final int VMObjectHasProcessInfoMinor = 36;
    public static final int VMProfileTypeSampleMajor = 1;
    public static final int VMProfileTypeSampleMinor = 37;
    public static final int ReqGetGCRootsMajor = 1;
    public static final int ReqGetGCRootsMinor = 38;
    public static final int ReqGetInterruptReasonMajor = 1;
    public static final int ReqGetInterruptReasonMinor = 39;
    public static final int ReqGetProcessesBigMajor = 1;
    public static final int ReqGetProcessesBigMinor = 40;
    public static final int ReqProcessObjectsBigMajor = 1;
    public static final int ReqProcessObjectsBigMinor = 40;
    public static final int ReqProcessGetTotalCPUBigMajor = 1;
    public static final int ReqProcessGetTotalCPUBigMinor = 40;
    public static final int ReqProcessGetRecentCPUBigMajor = 1;
    public static final int ReqProcessGetRecentCPUBigMinor = 40;
    public static final int ReqProcessGetHeapSizeBigMajor = 1;
    public static final int ReqProcessGetHeapSizeBigMinor = 40;
    public static final int ReqProcessGetHeapQuotaBigMajor = 1;
    public static final int ReqProcessGetHeapQuotaBigMinor = 40;
    public static final int ReqGetThreadsBigMajor = 1;
    public static final int ReqGetThreadsBigMinor = 40;
    public static final int ReqObjectWaitersBigMajor = 1;
    public static final int ReqObjectWaitersBigMinor = 40;
    public static final int ReqObjectSynchersBigMajor = 1;
    public static final int ReqObjectSynchersBigMinor = 40;
    public static final int ReqReadCodeBigMajor = 1;
    public static final int ReqReadCodeBigMinor = 40;
    public static final int ReqEnableNativeProfilingMajor = 1;
    public static final int ReqEnableNativeProfilingMinor = 41;
    public static final int ReqGetNativeProfileDataMajor = 1;
    public static final int ReqGetNativeProfileDataMinor = 41;
    public static final int ReqProcessGetHeapHighWaterMajor = 1;
    public static final int ReqProcessGetHeapHighWaterMinor = 42;
    public static final int ReqProcessGetTotalAllocationsMajor = 1;
    public static final int ReqProcessGetTotalAllocationsMinor = 43;
    public static final int ReqProcessClearHeapHighWaterMajor = 1;
    public static final int ReqProcessClearHeapHighWaterMinor = 44;
    public static final int ReqProcessClearTotalAllocationsMajor = 1;
    public static final int ReqProcessClearTotalAllocationsMinor = 44;
    public static final int ReqProcessClearTotalCPUMajor = 1;
    public static final int ReqProcessClearTotalCPUMinor = 44;
    public static final int ReqGetSampleDumpNameMajor = 1;
    public static final int ReqGetSampleDumpNameMinor = 45;
    /**
     * VMSupportsCodeFileRemovalFromFS is another capability pair with no request code. Its minor,
     * 46, lies between the pairs for 0xa5 and 0xa6.
     */
    public static final int VMSupportsCodeFileRemovalFromFSMajor = 1;
    public static final int VMSupportsCodeFileRemovalFromFSMinor = 46;
    public static final int ReqBorkMajor = 1;
    public static final int ReqBorkMinor = 47;
    public static final int ReqGetGCRootsBigMajor = 1;
    public static final int ReqGetGCRootsBigMinor = 48;
    public static final int ReqEventLogInfoBigMajor = 1;
    public static final int ReqEventLogInfoBigMinor = 49;
    public static final int ReqGetEntireArrayMajor = 1;
    public static final int ReqGetEntireArrayMinor = 50;
    public static final int ReqGetStaticAllProcessesMajor = 1;
    public static final int ReqGetStaticAllProcessesMinor = 50;
    public static final int ReqGetStringWithTimeMajor = 1;
    public static final int ReqGetStringWithTimeMinor = 51;
    public static final int ReqGetPendingStringWithTimeMajor = 1;
    public static final int ReqGetPendingStringWithTimeMinor = 51;
    public static final int ReqGetThreadFlagsMajor = 1;
    public static final int ReqGetThreadFlagsMinor = 52;
    /**
     * ReqClassInfo and ReqMethodFromIP are the two newest requests, 0xaf and 0xb0, and their minor
     * of 54 equals DebugAPIVersionMinor.
     */
    public static final int ReqClassInfoMajor = 1;
    public static final int ReqClassInfoMinor = 54;
    public static final int ReqMethodFromIPMajor = 1;
    public static final int ReqMethodFromIPMinor = 54;
    /**
     * A thread flag bit, tested with & against the value returned for ReqGetThreadFlags, whose
     * version pair is (1, 52).
     */
    public static final int VMDebugThreadFlagPriorityBoosted = 1;

    /**
     * Type tags run from 0 to 14 with no gaps. T_MAX equals T_STRING, which is the highest tag, so
     * a table indexed by tag needs T_MAX + 1 = 15 entries. T_UNUSED, at 0, is the value of a
     * zeroed int.
     */
    public static final int T_UNUSED = 0;
    public static final int T_BOOLEAN = 1;
    public static final int T_BYTE = 2;
    public static final int T_CHAR = 3;
    public static final int T_SHORT = 4;
    public static final int T_INTEGER = 5;
    public static final int T_LONG = 6;
    public static final int T_CLASS = 7;
    public static final int T_ARRAY = 8;
    public static final int T_CLASS_UNINITIALIZED = 9;
    public static final int T_VOID = 10;
    public static final int T_FLOAT = 11;
    public static final int T_DOUBLE = 12;
    public static final int T_LONG_2 = 13;
    public static final int T_STRING = 14;
    public static final int T_MAX = 14;

    /**
     * Profiling modes run from 0 to 12. VMProfileNumberOfTypes is 13, which is the count, so valid
     * indexes are 0 to VMProfileNumberOfTypes - 1, and 13 is out of range.
     */
    public static final int VMProfileTypeTime = 0;
    public static final int VMProfileTypeNumberOfAllocations = 1;
    public static final int VMProfileTypeSizeOfAllocations = 2;
    public static final int VMProfileTypeNumberOfCommits = 3;
    public static final int VMProfileTypeSizeOfCommits = 4;
    public static final int VMProfileTypeNumberOfMovesToRAM = 5;
    public static final int VMProfileTypeSizeOfMovesToRAM = 6;
    public static final int VMProfileTypeUserCount = 7;
    public static final int VMProfileTypeTimeWithNative = 8;
    public static final int VMProfileTypeNothing = 9;
    public static final int VMProfileTypePageFaults = 10;
    public static final int VMProfileTypeSample = 11;
    public static final int VMProfileTypeSampleNoBreaks = 12;
    public static final int VMProfileNumberOfTypes = 13;

    /**
     * The only long constant here is negative. It must be compared as a long, because narrowing it
     * to int drops its upper 32 bits.
     */
    public static final long VMLoggedTracebackGUID = -7188635411275533160L;
}
