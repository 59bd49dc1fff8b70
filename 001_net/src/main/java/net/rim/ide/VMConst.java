package net.rim.ide;

/** VM debug request, status and opcode constants. */
interface VMConst
{

  /** No request. */
  int ReqNone = 0;

  /**
   * Return information about the method stack frames on the debugged target.
   */
  int ReqInfo = 1;

  /**
   * Restart a suspended debugged target.
   */
  int ReqGo = 2;

  /**
   * Return from the service function 'Go' after executing a single bytecode.
   */
  int ReqStepInto = 3;

  /**
   * Completion of a step over, like step into and step out, is reported as StatusStep.
   */
  int ReqStepOver = 4;

  int ReqStepOut = 5;

  int ReqContinue = 6;

  /**
   * Get the references to all processes in the system.
   */
  int ReqGetProcesses = 7;

  /**
   * Get the references to all threads in the system.
   */
  int ReqGetThreads = 8;

  /**
   * Get the references to all modules loaded in the system.
   */
  int ReqGetModules = 9;

  /**
   * Get the debugged target thread.
   */
  int ReqGetThread = 10;

  int ReqSetThread = 11;

  /**
   * Get the references to all stack frames for a specified thread.
   */
  int ReqThreadFrames = 12;

  /**
   * Get the process associated with a thread.
   */
  int ReqThreadProcess = 13;

  /**
   * Get the state of a thread.
   */
  int ReqThreadState = 14;

  /**
   * Get the module associated with a stack frame.
   */
  int ReqFrameModule = 15;

  /**
   * Get the instruction pointer associated with a stack frame.
   */
  int ReqFrameIP = 16;

  /**
   * Get the number of local variables associated with a stack frame.
   */
  int ReqFrameNumLocals = 17;

  /**
   * Get the value of local variable from a stack frame.
   */
  int ReqFrameGetLocal = 18;

  /**
   * Get the value of local long or double variable from a stack frame.
   */
  int ReqFrameGetLongLocal = 19;

  /**
   * Set the value of local variable for a stack frame.
   */
  int ReqFrameSetLocal = 20;

  /**
   * Set the value of local long or double variable for a stack frame.
   */
  int ReqFrameSetLongLocal = 21;

  /**
   * Get the number of entries in the operand stack associated with a stack
   * frame.
   */
  int ReqFrameNumStack = 22;

  /**
   * Get the value of an entry in the operand stack associated with a stack
   * frame.
   */
  int ReqFrameGetStack = 23;

  /**
   * Set the value of an entry in the operand stack associated with a stack
   * frame.
   */
  int ReqFrameSetStack = 24;

  /**
   * Get the name of a module.
   */
  int ReqModuleName = 25;

  /**
   * Get information about the type of an object.
   */
  int ReqObjectType = 26;

  /**
   * Get the value of a field from an object.
   */
  int ReqObjectGetField = 27;

  /**
   * Get the value of a field from an object which contains a long or double
   * value.
   */
  int ReqObjectGetLongField = 28;

  /**
   * Set the value of a field for an object.
   */
  int ReqObjectSetField = 29;

  /**
   * Set the value of a field for an object which contains a long or double
   * value.
   */
  int ReqObjectSetLongField = 30;

  /**
   * Get the value array element.
   */
  int ReqArrayGetElement = 31;

  /**
   * Set the value of an array element.
   */
  int ReqArraySetElement = 32;

  /**
   * Set a breakpoint.
   */
  int ReqBreakSet = 33;

  /**
   * Clear a breakpoint.
   */
  int ReqBreakClear = 34;

  /**
   * This request sets a data watchpoint (breakpoint on memory write)
   */
  int ReqWatchBreakSet = 35;

  /**
   * This request removes a data watchpoint
   */
  int ReqWatchBreakClear = 36;

  /**
   * Get the byte code associated with a module.
   */
  int ReqReadCode = 37;

  /**
   * Get the value of static field of an object.
   */
  int ReqGetStatic = 38;

  /**
   * Get the value of static long or double field of an object.
   */
  int ReqGetLongStatic = 39;

  /**
   * Set the value of a static field of an object.
   */
  int ReqSetStatic = 40;

  /**
   * Set the value of a static field for an object which contains a long or
   * double value.
   */
  int ReqSetLongStatic = 41;

  /**
   * Create a new string object.
   */
  int ReqNewString = 42;

  /**
   * Get the exception thrown in the specified thread.
   */
  int ReqGetException = 43;

  /**
   * Get the fields associated with an object.
   */
  int ReqGetObject = 44;

  /**
   * Set the instruction pointer associated with a stack frame.
   */
  int ReqSetIP = 45;

  /**
   * Get memory statistics.
   */
  int ReqGetMemStats = 46;

  /**
   * Garbage Collect
   */
  int ReqGC = 47;

  /**
   * Gets profiling summary info
   */
  int ReqGetProfileSummary = 48;

  /**
   * Gets flat profile data
   */
  int ReqGetProfileFlat = 49;

  /**
   * Gets data about call tree
   */
  int ReqGetProfileCalls = 50;

  /**
   * Select type of profiling
   */
  int ReqSetProfileType = 51;

  /**
   * Clears all Profile information
   */
  int ReqClearProfileInfo = 52;

  /**
   * Get the next valid reference
   */
  int ReqNextValidRef = 53;

  /**
   * Gets the number of valid references
   */
  int ReqNumValidRefs = 54;

  /**
   * Find the Allocation Site of an object
   */
  int ReqRefAllocWhere = 55;

  /**
   * Finds which process an object or thread belongs to
   */
  int ReqRefAllocPid = 56;

  /**
   * Finds general information about an object
   */
  int ReqRefInfo = 57;

  /**
   * Next Reference in a group to another object
   */
  int ReqNextRefInGroup = 58;

  int ReqNextCodeReference = 59;

  int ReqCodeReferenceThread = 60;

  int ReqCodeReferenceOffset = 61;

  int ReqCodeReferenceModule = 62;

  int ReqCodeReferenceInfo = 63;

  /**
   * Gets a string from target memory.
   */
  int ReqGetString = 64;

  /**
   * Gets size of a process's heap
   */
  int ReqProcessGetHeapSize = 65;

  /**
   * Gets quota of a process's heap
   */
  int ReqProcessGetHeapQuota = 66;

  /**
   * Find all objects in a process
   */
  int ReqProcessObjects = 67;

  /**
   * Catch exceptions thrown by running processes.
   */
  int ReqCatchExceptions = 68;

  /**
   * Throw Break Events whenever a new operator is executed
   */
  int ReqBreakOnNew = 69;

  /**
   * Throw Break Events whenever the debugging print function is invoked
   */
  int ReqPrintStrings = 70;

  /**
   * Get the next entry in the event log.
   */
  int ReqNextEventLog = 71;

  /**
   * Get the number of entries in the event log.
   */
  int ReqEventLogGetNumEntries = 72;

  /**
   * Get details of the specified entry in the event log.
   */
  int ReqEventLogInfo = 73;

  /**
   * Get the number of stack frames associated with an event.
   */
  int ReqEventLogNumFrames = 74;

  /**
   * Get the module of an exception in an event.
   */
  int ReqEventLogExceptionModule = 75;

  /**
   * Get the class of an exception in an event.
   */
  int ReqEventLogExceptionClass = 76;

  /**
   * Get the module for a stack frame.
   */
  int ReqEventLogFrameModule = 77;

  /**
   * Get the IP in a module for a stack frame.
   */
  int ReqEventLogFrameIP = 78;

  /**
   * Get the detail message of an exception in an event.
   */
  int ReqEventLogDetailMessage = 79;

  /**
   * Get the owner of a synch object.
   */
  int ReqObjectOwner = 80;

  int ReqInterlacedSyncInfo = 81;

  int ReqVerifyLogin = 82;

  int ReqLoginRequest = 83;

  /**
   * Break on garbage collection
   */
  int ReqBreakOnGC = 84;

  /**
   * Finds the next monitor
   */
  int ReqNextMonitor = 85;

  /**
   * Returns name of a process
   */
  int ReqProcessName = 86;

  /**
   * Gets waiters on an object
   */
  int ReqObjectWaiters = 87;

  /**
   * Gets syncers on an object
   */
  int ReqObjectSynchers = 88;

  /**
   * Gets information about how a string is represented
   */
  int ReqStringType = 89;

  /**
   * Gets return value of function about to be popped off stack
   */
  int ReqReturnValue = 90;

  /**
   * Gets location of return value of function about to be popped off stack
   */
  int ReqReturnLocation = 91;

  /**
   * Available only from debug API 1.5, per ReqCodeReferenceLocalMajor and
   * ReqCodeReferenceLocalMinor.
   */
  int ReqCodeReferenceLocal = 92;

  /**
   * Finds out where code has referenced something
   */
  int ReqCodeReferenceWhere = 93;

  /**
   * Gets the size of an object
   */
  int ReqObjectSize = 94;

  /**
   * Loads large sections of object info
   */
  int ReqBulkObjectLoad = 95;

  /**
   * Iterates in bulk load
   */
  int ReqBulkObjectLoadNext = 96;

  /**
   * Ends a bulk load
   */
  int ReqBulkObjectLoadDone = 97;

  /**
   * Get code references in bulk.
   */
  int ReqBulkObjectLoadNextCodeRef = 98;

  /**
   * Find a path from one object to another
   */
  int ReqFindPath = 99;

  /**
   * Load trace info in bulk.
   */
  int ReqBulkTraceInfoLoad = 100;

  /**
   * Get extended state of objects.
   */
  int ReqRefInfoEx = 101;

  /**
   * Gets String for a char[].
   */
  int ReqGetCharArrayElements = 102;

  /**
   * Gets total size of a tree rooted at a heap object.
   */
  int ReqRecursiveObjectSize = 103;

  /**
   * Available only from debug API 1.11, per ReqGetObjNumberMaskMajor and ReqGetObjNumberMaskMinor.
   */
  int ReqGetObjNumberMask = 104;

  int ReqGetReflectParms = 105;

  int ReqPutReflectName = 106;

  int ReqPutReflectValue = 107;

  /**
   * Exit
   */
  int ReqExit = 108;

  /**
   * Available only from debug API 1.15. Older targets have only ReqGetModules (9).
   */
  int ReqGetModulesEx = 109;

  /**
   * Available only from debug API 1.16, per ReqGetModulePathMajor and ReqGetModulePathMinor.
   */
  int ReqGetModulePath = 110;

  /**
   * Get the simulator session name.
   */
  int ReqGetSimulatorSessionName = 111;

  /**
   * Prime a cache of recursive object sizes.
   */
  int ReqPrimeRecursiveObjectSizes = 112;

  /**
   * ReqSlack33 through ReqSlack49 fill 113..129 with no request of their own. They keep the status
   * range starting at 130, so using one of these slots for a new request leaves every status value
   * unchanged.
   */
  int ReqSlack33 = 113;

  int ReqSlack34 = 114;

  int ReqSlack35 = 115;

  int ReqSlack36 = 116;

  int ReqSlack37 = 117;

  int ReqSlack38 = 118;

  int ReqSlack39 = 119;

  int ReqSlack40 = 120;

  int ReqSlack41 = 121;

  int ReqSlack42 = 122;

  int ReqSlack43 = 123;

  int ReqSlack44 = 124;

  int ReqSlack45 = 125;

  int ReqSlack46 = 126;

  int ReqSlack47 = 127;

  int ReqSlack48 = 128;

  int ReqSlack49 = 129;

  /**
   * Nothing to report.
   */
  int StatusNone = 130;

  /**
   * An exception has occurred.
   */
  int StatusException = 131;

  /**
   * The application is running.
   */
  int StatusRunning = 132;

  /**
   * A breakpoint has been reached.
   */
  int StatusBreak = 133;

  /**
   * Step into/over/out has come to its conclusion.
   */
  int StatusStep = 134;

  /**
   * Some object was just created.
   */
  int StatusNew = 135;

  /**
   * The application has terminated.
   */
  int StatusTerminate = 136;

  /**
   * A module has just loaded.
   */
  int StatusModuleLoad = 137;

  int StatusInterrupt = 138;

  int StatusInterlacedSync = 139;

  /**
   * A potentially dangerous wait was invoked.
   */
  int StatusDangerousWait = 140;

  /**
   * A string was printed
   */
  int StatusPrintString = 141;

  /**
   * Fires just before the GC is kicked off
   */
  int StatusBeforeGC = 142;

  /**
   * Fires just after the GC is finished
   */
  int StatusAfterGC = 143;

  /**
   * Thread states
   */
  int StatusThreadRunning = 144;

  int StatusThreadSleeping = 145;

  int StatusThreadWaiting = 146;

  int StatusThreadDead = 147;

  int StatusThreadWaitingToEnter = 148;

  int StatusThreadInterrupted = 149;

  int StatusThreadPendingInterrupt = 150;

  int StatusRequestPrivateFieldName = 151;

  int StatusRequestPrivateMethodName = 152;

  int StatusRequestNumFinalStatics = 153;

  int StatusRequestFinalStaticValue = 154;

  int StatusRequestFinalStaticName = 155;

  int StatusRequestFinalStaticType = 156;

  /**
   * Opcodes restart at 0 and overlap both the request and status ranges, so an int is only
   * meaningful with its context. For example, 130 is both StatusNone and Op_irem.
   */
  int Op_breakpoint = 0;

  int Op_invokevirtual = 1;

  int Op_invokeinterface = 2;

  int Op_invokenonvirtual = 3;

  int Op_invokenonvirtual_lib = 4;

  int Op_invokespecial = 5;

  int Op_invokespecial_lib = 6;

  int Op_invokestatic = 7;

  int Op_invokestatic_lib = 8;

  int Op_iinvokenative = 9;

  int Op_invokenative = 10;

  int Op_linvokenative = 11;

  int Op_jumpspecial = 12;

  int Op_jumpspecial_lib = 13;

  int Op_enter = 14;

  int Op_enter_wide = 15;

  int Op_xenter = 16;

  int Op_xenter_wide = 17;

  int Op_synch = 18;

  int Op_synch_static = 19;

  int Op_clinit_wait = 20;

  /*
   ** Return instructions
   */
  int Op_ireturn_bipush = 21;

  int Op_ireturn_sipush = 22;

  int Op_ireturn_iipush = 23;

  int Op_ireturn = 24;

  int Op_ireturn_field = 25;

  int Op_ireturn_field_wide = 26;

  int Op_areturn = 27;

  int Op_areturn_field = 28;

  int Op_areturn_field_wide = 29;

  int Op_lreturn = 30;

  int Op_return = 31;

  int Op_clinit_return = 32;

  int Op_noenter_return = 33;

  int Op_aconst_null = 34;

  int Op_iconst_0 = 35;

  /* Integer constant - 1 bytes. */
  int Op_bipush = 36;

  /* Integer constant - 2 bytes. */
  int Op_sipush = 37;

  /* Integer constant - 4 bytes. */
  int Op_iipush = 38;

  /* Integer constant - 8 bytes. */
  int Op_lipush = 39;

  int Op_ldc = 40;

  int Op_ldc_lib = 41;

  int Op_ldc_unicode = 42;

  int Op_ldc_unicode_lib = 43;

  int Op_iconst_1 = 44;

  int Op_arrayinit = 45;

  int Op_arrayinit_lib = 46;

  int Op_tableswitch = 47;

  int Op_invokeinterface_lib = 48;

  int Op_iload = 49;

  int Op_iload_wide = 50;

  int Op_aload = 51;

  int Op_aload_wide = 52;

  int Op_lload = 53;

  int Op_lload_wide = 54;

  /*
   ** Direct local variable access
   */
  /* Method local 0. */
  int Op_iload_0 = 55;

  /* Method local 1. */
  int Op_iload_1 = 56;

  /* Method local 2. */
  int Op_iload_2 = 57;

  /* Method local 3. */
  int Op_iload_3 = 58;

  /* Method local 4. */
  int Op_iload_4 = 59;

  /* Method local 5. */
  int Op_iload_5 = 60;

  /* Method local 6. */
  int Op_iload_6 = 61;

  /* Method local 7. */
  int Op_iload_7 = 62;

  /* Method local 0. */
  int Op_aload_0 = 63;

  /* Method local 1. */
  int Op_aload_1 = 64;

  /* Method local 2. */
  int Op_aload_2 = 65;

  /* Method local 3. */
  int Op_aload_3 = 66;

  /* Method local 4. */
  int Op_aload_4 = 67;

  /* Method local 5. */
  int Op_aload_5 = 68;

  /* Method local 6. */
  int Op_aload_6 = 69;

  /* Method local 7. */
  int Op_aload_7 = 70;

  int Op_istore = 71;

  int Op_istore_wide = 72;

  int Op_astore = 73;

  int Op_astore_wide = 74;

  int Op_lstore = 75;

  int Op_lstore_wide = 76;

  /* direct local 0. */
  int Op_istore_0 = 77;

  /* direct local 1. */
  int Op_istore_1 = 78;

  /* direct local 2. */
  int Op_istore_2 = 79;

  /* direct local 3. */
  int Op_istore_3 = 80;

  /* direct local 4. */
  int Op_istore_4 = 81;

  /* direct local 5. */
  int Op_istore_5 = 82;

  /* direct local 6. */
  int Op_istore_6 = 83;

  /* direct local 7. */
  int Op_istore_7 = 84;

  /* direct local 0. */
  int Op_astore_0 = 85;

  /* direct local 1. */
  int Op_astore_1 = 86;

  /* direct local 2. */
  int Op_astore_2 = 87;

  /* direct local 3. */
  int Op_astore_3 = 88;

  /* direct local 4. */
  int Op_astore_4 = 89;

  /* direct local 5. */
  int Op_astore_5 = 90;

  /* direct local 6. */
  int Op_astore_6 = 91;

  /* direct local 7. */
  int Op_astore_7 = 92;

  /*
   ** Instance variable access
   */
  int Op_putfield_return = 93;

  int Op_putfield_return_wide = 94;

  int Op_putfield = 95;

  int Op_putfield_wide = 96;

  int Op_lputfield = 97;

  int Op_lputfield_wide = 98;

  int Op_getfield = 99;

  int Op_getfield_wide = 100;

  int Op_lgetfield = 101;

  int Op_lgetfield_wide = 102;

  int Op_aload_0_getfield = 103;

  int Op_aload_0_getfield_wide = 104;

  int Op_putstatic = 105;

  int Op_putstatic_lib = 106;

  int Op_lputstatic = 107;

  int Op_lputstatic_lib = 108;

  int Op_getstatic = 109;

  int Op_getstatic_lib = 110;

  int Op_lgetstatic = 111;

  int Op_lgetstatic_lib = 112;

  /*
   ** Conversions
   */
  int Op_i2b = 113;

  int Op_i2s = 114;

  int Op_i2c = 115;

  int Op_i2l = 116;

  int Op_l2i = 117;

  int Op_ineg = 118;

  int Op_lneg = 119;

  int Op_iinc = 120;

  int Op_iinc_wide = 121;

  int Op_iadd = 122;

  int Op_ladd = 123;

  int Op_isub = 124;

  int Op_lsub = 125;

  int Op_imul = 126;

  int Op_lmul = 127;

  int Op_idiv = 128;

  int Op_ldiv = 129;

  int Op_irem = 130;

  int Op_lrem = 131;

  int Op_iand = 132;

  int Op_land = 133;

  int Op_ior = 134;

  int Op_lor = 135;

  int Op_ixor = 136;

  int Op_lxor = 137;

  int Op_ishl = 138;

  int Op_lshl = 139;

  int Op_ishr = 140;

  int Op_lshr = 141;

  int Op_iushr = 142;

  int Op_lushr = 143;

  int Op_lcmp = 144;

  int Op_if_icmpeq = 145;

  int Op_if_acmpeq = 146;

  int Op_ifeq = 147;

  int Op_if_icmpne = 148;

  int Op_if_acmpne = 149;

  int Op_ifne = 150;

  int Op_if_icmpgt = 151;

  int Op_ifgt = 152;

  int Op_if_icmpge = 153;

  int Op_ifge = 154;

  int Op_if_icmplt = 155;

  int Op_iflt = 156;

  int Op_if_icmple = 157;

  int Op_ifle = 158;

  int Op_ifnull = 159;

  int Op_ifnonnull = 160;

  int Op_goto = 161;

  int Op_goto_w = 162;

  int Op_lookupswitch_short = 163;

  int Op_lookupswitch = 164;

  int Op_newarray = 165;

  int Op_multianewarray = 166;

  int Op_arraylength = 167;

  int Op_newarray_object = 168;

  int Op_newarray_object_lib = 169;

  int Op_multianewarray_object = 170;

  int Op_multianewarray_object_lib = 171;

  int Op_baload = 172;

  int Op_saload = 173;

  int Op_caload = 174;

  int Op_iaload = 175;

  int Op_aaload = 176;

  int Op_laload = 177;

  int Op_bastore = 178;

  int Op_castore = 179;

  int Op_sastore = 180;

  int Op_iastore = 181;

  int Op_aastore = 182;

  int Op_lastore = 183;

  int Op_new = 184;

  int Op_new_lib = 185;

  int Op_clinit = 186;

  int Op_clinit_lib = 187;

  int Op_athrow = 188;

  int Op_instanceof_array = 189;

  int Op_checkcast_array = 190;

  int Op_instanceof = 191;

  int Op_instanceof_lib = 192;

  int Op_checkcast = 193;

  int Op_checkcast_lib = 194;

  int Op_checkcastbranch = 195;

  int Op_checkcastbranch_lib = 196;

  int Op_checkcastbranch_array = 197;

  int Op_instanceof_arrayobject = 198;

  int Op_instanceof_arrayobject_lib = 199;

  int Op_checkcast_arrayobject = 200;

  int Op_checkcast_arrayobject_lib = 201;

  int Op_monitorenter = 202;

  int Op_monitorexit = 203;

  int Op_nop = 204;

  int Op_pop = 205;

  int Op_pop2 = 206;

  int Op_dup = 207;

  int Op_dup2 = 208;

  int Op_dup_x1 = 209;

  int Op_dup_x2 = 210;

  int Op_dup2_x1 = 211;

  int Op_dup2_x2 = 212;

  int Op_swap = 213;

  int Op_synch_static_lib = 214;

  int Op_isreal = 215;

  int Op_op01xx = 216;

  int Op_stringlength = 217;

  int Op_stringaload = 218;

  int Op_invokestaticqc = 219;

  int Op_invokestaticqc_lib = 220;

  int Op_enter_narrow = 221;

  int Op_invokevirtual_short = 222;

  int Op_ldc_nullstr = 223;

  /**
   * Each of these names carries its value in hex: 224 is 0xE0, up to Op_unused_f9 at 249.
   */
  int Op_unused_e0 = 224;

  int Op_unused_e1 = 225;

  int Op_unused_e2 = 226;

  int Op_unused_e3 = 227;

  int Op_unused_e4 = 228;

  int Op_unused_e5 = 229;

  int Op_unused_e6 = 230;

  int Op_unused_e7 = 231;

  int Op_unused_e8 = 232;

  int Op_unused_e9 = 233;

  int Op_unused_ea = 234;

  int Op_unused_eb = 235;

  int Op_unused_ec = 236;

  int Op_unused_ed = 237;

  int Op_unused_ee = 238;

  int Op_unused_ef = 239;

  int Op_unused_f0 = 240;

  int Op_unused_f1 = 241;

  int Op_unused_f2 = 242;

  int Op_unused_f3 = 243;

  int Op_unused_f4 = 244;

  int Op_unused_f5 = 245;

  int Op_unused_f6 = 246;

  int Op_unused_f7 = 247;

  int Op_unused_f8 = 248;

  int Op_unused_f9 = 249;

  int Op_halt = 250;

  int Op_threaddeath = 251;

  int Op_enter_nojump2 = 252;

  int Op_gonative = 253;

  int Op_enter_jump = 254;

  int Op_enter_nojump = 255;

  /**
   * From here opcodes exceed 255, so they do not fit in one unsigned byte. A byte-sized field
   * cannot hold Op_fadd through Op_stringarrayinit.
   */
  int Op_fadd = 256;

  int Op_dadd = 257;

  int Op_fsub = 258;

  int Op_dsub = 259;

  int Op_fmul = 260;

  int Op_dmul = 261;

  int Op_fdiv = 262;

  int Op_ddiv = 263;

  int Op_frem = 264;

  int Op_drem = 265;

  int Op_fneg = 266;

  int Op_dneg = 267;

  int Op_i2f = 268;

  int Op_i2d = 269;

  int Op_l2f = 270;

  int Op_l2d = 271;

  int Op_f2i = 272;

  int Op_f2l = 273;

  int Op_f2d = 274;

  int Op_d2i = 275;

  int Op_d2l = 276;

  int Op_d2f = 277;

  int Op_fcmpl = 278;

  int Op_fcmpg = 279;

  int Op_dcmpl = 280;

  int Op_dcmpg = 281;

  /**
   * This is the highest opcode, 282, so a table indexed by opcode needs 283 entries.
   */
  int Op_stringarrayinit = 282;

  /**
   * Size of memory buffer for debug i/o.
   */
  int DebugBuffSize = 1024;

  /**
   * Cap that goes with ReqWatchBreakSet, whose data watchpoints are breakpoints on memory write.
   */
  int DebugMaxBreakOnWrite = 16;

  /**
   * Debug API version.
   */
  int DebugAPIVersionMajor = 1;

  /**
   * Matches the newest feature pair below, 1.18 for ReqPrimeRecursiveObjectSizes, so this version
   * covers every request and feature gated here.
   */
  int DebugAPIVersionMinor = 18;

  /**
   * Reference flag bits
   */
  int VMDebugRefIsValid = 1;

  /**
   * Reference flags are single bits and combine by OR. For example, a valid string reference
   * carries 1 | 128 = 129 and is tested with (flags & VMDebugRefIsString) != 0. All twelve flags
   * fit in the low 12 bits, up to 2048.
   */
  int VMDebugRefIsGrouped = 2;

  int VMDebugRefReachableByStatic = 4;

  int VMDebugRefReachableByFrame = 8;

  int VMDebugRefIsPersistent = 16;

  int VMDebugRefIsRAM = 32;

  int VMDebugRefIsArrayPiece = 64;

  int VMDebugRefIsString = 128;

  int VMDebugRefIsThread = 256;

  int VMDebugRefIsProcess = 512;

  int VMDebugRefIsPlaintext = 1024;

  int VMDebugRefIsCode = 2048;

  /**
   * Kind of debugged target.
   */
  int VMDebugIsSimulator = 0;

  /**
   * Target kinds are exclusive codes 0, 1 and 2, not flag bits, so compare them with == rather
   * than by masking.
   */
  int VMDebugIsDevice = 1;

  int VMDebugIsSecureDevice = 2;

  /**
   * Debug API version (major, minor) from which each request or feature is
   * available.
   */
  int ReqNextMonitorMajor = 1;

  /**
   * A pair is met when the target's major version is greater, or equal with a minor at least as
   * large. For example, a 1.15 target offers ReqGetModulesEx (1.15) but not ReqGetModulePath
   * (1.16).
   */
  int ReqNextMonitorMinor = 1;

  int ReqObjectWaitersMajor = 1;

  int ReqObjectWaitersMinor = 1;

  int ReqObjectSynchersMajor = 1;

  int ReqObjectSynchersMinor = 1;

  int ReqProcessNameMajor = 1;

  int ReqProcessNameMinor = 2;

  int ReqStringTypeMajor = 1;

  int ReqStringTypeMinor = 3;

  int ReqReturnValueMajor = 1;

  int ReqReturnValueMinor = 4;

  int ReqReturnLocationMajor = 1;

  int ReqReturnLocationMinor = 4;

  int ReqCodeReferenceLocalMajor = 1;

  int ReqCodeReferenceLocalMinor = 5;

  int ReqCodeReferenceWhereMajor = 1;

  int ReqCodeReferenceWhereMinor = 5;

  int ReqBulkObjectLoadMajor = 1;

  int ReqBulkObjectLoadMinor = 6;

  int ReqFindPathMajor = 1;

  int ReqFindPathMinor = 7;

  int ReqBulkTraceInfoLoadMajor = 1;

  int ReqBulkTraceInfoLoadMinor = 8;

  int ReqRefInfoExMajor = 1;

  int ReqRefInfoExMinor = 8;

  int ReqGetCharArrayElementsMajor = 1;

  int ReqGetCharArrayElementsMinor = 8;

  /**
   * This pair gates a VM behaviour, not a request. Like the request pairs, it holds only from
   * debug API 1.9 on.
   */
  int VMSetsUpFrameOnEnterInstructionMajor = 1;

  int VMSetsUpFrameOnEnterInstructionMinor = 9;

  int ReqRecursiveObjectSizeMajor = 1;

  int ReqRecursiveObjectSizeMinor = 10;

  int ReqGetObjNumberMaskMajor = 1;

  int ReqGetObjNumberMaskMinor = 11;

  /**
   * Also a behaviour gate: from 1.12, bulk loads carry the extended reference info that
   * ReqRefInfoEx (1.8) returns.
   */
  int VMBulkLoadSendsRefInfoExMajor = 1;

  int VMBulkLoadSendsRefInfoExMinor = 12;

  int ReqExitMajor = 1;

  int ReqExitMinor = 13;

  /**
   * Gates profile type VMProfileTypeTimeWithNative (8), which targets below 1.14 do not offer.
   */
  int VMProfileTypeTimeWithNativeMajor = 1;

  int VMProfileTypeTimeWithNativeMinor = 14;

  int ReqGetModulesExMajor = 1;

  int ReqGetModulesExMinor = 15;

  int ReqGetModulePathMajor = 1;

  int ReqGetModulePathMinor = 16;

  int ReqGetSimulatorSessionNameMajor = 1;

  int ReqGetSimulatorSessionNameMinor = 17;

  int ReqPrimeRecursiveObjectSizesMajor = 1;

  int ReqPrimeRecursiveObjectSizesMinor = 18;

  /**
   * Debugger serial port characters
   */
  int VM_SERIAL_DEBUG_ESCAPE = 165;

  /**
   * VM_SERIAL_DEBUG_ESCAPE above is 165, outside Java's signed byte range of -128..127. A byte
   * read as a Java byte matches it only after masking, as in (b & 0xFF) == 165.
   */
  int VM_SERIAL_DEBUG_INTERRUPT = 2;

  int VM_SERIAL_DEBUG_ESCAPE_ESCAPE = 1;

  /* type tags */
  int T_UNUSED = 0;

  int T_BOOLEAN = 1;

  int T_BYTE = 2;

  int T_CHAR = 3;

  int T_SHORT = 4;

  int T_INTEGER = 5;

  int T_LONG = 6;

  int T_CLASS = 7;

  int T_ARRAY = 8;

  int T_CLASS_UNINITIALIZED = 9;

  int T_VOID = 10;

  int T_FLOAT = 11;

  int T_DOUBLE = 12;

  int T_MAX = 13;

  /**
   * T_STRING shares the value 13 with T_MAX, so the two cannot both be case labels in one switch.
   */
  int T_STRING = 13;

  /**
   * Profiling types
   */
  int VMProfileTypeTime = 0;

  /**
   * How many allocations (raw count)
   */
  int VMProfileTypeNumberOfAllocations = 1;

  /**
   * Sum of allocations
   */
  int VMProfileTypeSizeOfAllocations = 2;

  /**
   * How many commits (raw count)
   */
  int VMProfileTypeNumberOfCommits = 3;

  /**
   * Sum of objects committed
   */
  int VMProfileTypeSizeOfCommits = 4;

  /**
   * How many moves to RAM (raw count)
   */
  int VMProfileTypeNumberOfMovesToRAM = 5;

  /**
   * Sum of objects moved to RAM
   */
  int VMProfileTypeSizeOfMovesToRAM = 6;

  /**
   * VMProfileNumberOfTypes below is 9, one past the last type (8). Adding a type means raising
   * that count as well.
   */
  int VMProfileTypeUserCount = 7;

  /* time including native code */
  int VMProfileTypeTimeWithNative = 8;

  /* number of profile types */
  int VMProfileNumberOfTypes = 9;

  /**
   * GUID for logged tracebacks.
   */
  long VMLoggedTracebackGUID = -7188635411275533160L;
}
