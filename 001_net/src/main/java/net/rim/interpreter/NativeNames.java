/*
 * Shared string constants for the names scripts see: type words, literals, built-in class and
 * error names, property and method names, and Java wrapper class names. The native classes pass
 * these to constructors and host functions, as NativeBoolean does with BOOLEAN_CLASS and
 * TO_STRING. classNames holds a subset of the class names, each mapped to itself.
 */
package net.rim.interpreter;

import java.util.Hashtable;

import net.rim.runtime.RuntimeHelper;

public class NativeNames {
	
	/**
	 * Private so the class only serves its static members and is never instantiated.
	 */
	private NativeNames () {
	}
	
	// ---- SHARED NAMES ----
	
  // class and typeof names
  public static final String BOOLEAN_TYPE = "boolean";
  /**
   * Lowercase type words, kept apart from the capitalised class names below such as NUMBER_CLASS.
   */
  public static final String NUMBER_TYPE =  "number";
  public static final String OBJECT_TYPE =  "object";
  public static final String STRING_TYPE =  "string";
  public static final String FUNCTION_TYPE = "function";
  /**
   * UNDEFINED sits with the type words because typeof of an undefined value yields the same word.
   */
  public static final String UNDEFINED = "undefined";

  // literal names
  public static final String TRUE = "true";
  /**
   * NativeBoolean's toString returns TRUE or FALSE from here.
   */
  public static final String FALSE = "false";
  public static final String NULL = "null";
  
  /**
   * Name string for activation objects; it is not among the classNames entries.
   */
  public static final String ACTIVATION =  "activation";
  
  public static final String QUIT = "quit";
  
  // constants
  public static final String E = "E";
  /**
   * Property names of the Math constants; only the names live here, not the values.
   */
  public static final String LN10 = "LN10";
  public static final String LN2  = "LN2";
  public static final String LOG2E = "LOG2E"; 
  public static final String LOG10E = "LOG10E";
  public static final String PI = "PI";
  public static final String SQRT1_2 = "SQRT1_2";
  public static final String SQRT2 = "SQRT2"; 

  // class names
  public static final String OBJECT_CLASS = "Object";
  /**
   * Class names given to native objects, for example OBJECT_CLASS for NativeObject, ARRAY for
   * NativeArray and DATE for NativeDate.
   */
  public static final String FUNCTION_CLASS = "Function";
  public static final String STRING_CLASS = "String";
  public static final String NUMBER_CLASS = "Number";
  public static final String BOOLEAN_CLASS = "Boolean";
  public static final String REG_EXP = "RegExp";
  public static final String ARRAY = "Array";
  public static final String ARGUMENTS_CLASS = "Arguments";
  public static final String DATE = "Date";
  public static final String MATH = "Math";

  // error classes 
  public static final String ERROR = "Error";
  /**
   * NativeError always uses ERROR as its class name and keeps any given type string in errorType.
   */
  public static final String EVAL_ERROR = "EvalError";
  public static final String RANGE_ERROR = "RangeError";
  public static final String REFERENCE_ERROR = "ReferenceError";
  public static final String SYNTAX_ERROR = "SyntaxError";
  public static final String TYPE_ERROR = "TypeError";
  public static final String URI_ERROR = "URIError";
  /**
   * INTERNAL_ERROR is the one error name here left out of classNames.
   */
  public static final String INTERNAL_ERROR = "InternalError";
  
  // extension
  public static final String PRINT = "print";
  /**
   * Names of the extension functions for printing and for importing Java classes and packages.
   */
  public static final String IMPORT_CLASS = "importClass";
  public static final String IMPORT_PACKAGE = "importPackage";
  
  // property names
  public static final String ARGUMENTS = "arguments";
  public static final String INPUT = "input";
  /**
   * Property names for RegExp match state, such as lastIndex and the last-match context strings.
   */
  public static final String LAST_IDX = "lastIndex";
  public static final String LAST_MATCH = "lastMatch";
  public static final String LAST_PAREN = "lastParen";
  public static final String LEFT_CONTEXT = "leftContext";
  public static final String RIGHT_CONTEXT = "rightContext";
  
  public static final String PROTOTYPE = "prototype";
  /**
   * PROTO is the double-underscore prototype accessor name, distinct from the prototype property
   * in PROTOTYPE.
   */
  public static final String PROTO = "__proto__";
  
  public static final String IGNORE_CASE = "ignoreCase";
  public static final String MULTILINE = "multiline";
  public static final String SOURCE = "source";
  public static final String ARITY = "arity";
  public static final String CALLEE = "callee";
  /**
   * CONSTRUCTOR is the property that NativeBoolean and NativeObject add to their prototypes with
   * attribute 2; MESSAGE is the property NativeError adds when given a message.
   */
  public static final String CONSTRUCTOR = "constructor"; 
  public static final String INDEX = "index";
  public static final String LENGTH = "length";
  public static final String MESSAGE = "message";
  public static final String NAME = "name";
  
 
  // function property names
  public static final String APPLY = "apply";
  /**
   * APPLY and CALL are the names of the two Function invocation methods.
   */
  public static final String CALL = "call";
 

  // namespace names
  public static final String NAMESPACE_CLASS               = "Namespace";
  /**
   * Names used for XML namespaces: the class, a property name, and the prefix and uri parts.
   */
  public static final String NAMESPACE                     = "namespace";
  public static final String PREFIX                        = "prefix";
  public static final String URI                           = "uri";
  /**
   * The variable that the statement "default namespace = ..." sets in its scope; no script can
   * name it.
   */
  public static final String DEFAULT_NAMESPACE             = "default namespace";

  // version name
  public static final String VERSION = "version";
  

  // Math functions
  public static final String ABS = "abs";
  public static final String ACOS = "acos";
  public static final String ASIN = "asin";
  public static final String ATAN = "atan";
  public static final String ATAN2 = "atan2";
  public static final String CEIL = "ceil";
  public static final String COS = "cos";
  public static final String EXP = "exp";
  public static final String FLOOR = "floor";
  public static final String LOG = "log";
  public static final String MAX = "max";
  public static final String MIN = "min";
  public static final String POW = "pow";
  public static final String RANDOM = "random";
  public static final String ROUND = "round";
  public static final String SIN = "sin";
  public static final String SQRT = "sqrt";
  public static final String TAN = "tan";
  
  // ---- BUILT-IN PROPERTY NAMES ----
   
  // Object
  public static final String TO_STRING = "toString";
  /**
   * These six Object names are all defined by NativeObject.initPrototype; NativeBoolean reuses
   * TO_STRING and VALUE_OF for its own methods.
   */
  public static final String TO_LOCALE_STRING = "toLocaleString";
  public static final String VALUE_OF = "valueOf";
  public static final String HAS_OWN_PROPERTY = "hasOwnProperty";
  public static final String IS_PROTOTYPEOF = "isPrototypeOf";
  public static final String PROPERTY_IS_ENUMERABLE = "propertyIsEnumerable";

  // Date
  public static final String PARSE = "parse";
  
  /**
   * Date method names mostly come in local and UTC pairs, such as getHours and getUTCHours.
   */
  public static final String GET_TIME = "getTime";
  public static final String GET_FULLYEAR = "getFullYear";
  public static final String GET_UTCFULLYEAR = "getUTCFullYear";
  public static final String GET_MONTH = "getMonth";
  public static final String GET_UTCMONTH = "getUTCMonth";
  public static final String GET_DATE = "getDate";
  public static final String GET_UTCDATE = "getUTCDate";
  public static final String GET_DAY = "getDay";
  public static final String GET_UTCDAY = "getUTCDay";
  public static final String GET_HOURS = "getHours";
  public static final String GET_UTCHOURS = "getUTCHours";
  public static final String GET_MINUTES = "getMinutes";
  public static final String GET_UTCMINUTES = "getUTCMinutes";
  public static final String GET_SECONDS = "getSeconds";
  public static final String GET_UTCSECONDS = "getUTCSeconds";
  public static final String GET_MILLISECONDS = "getMilliseconds";
  public static final String GET_UTCMILLISECONDS = "getUTCMilliseconds";
  public static final String GET_TIMEZONEOFFSET = "getTimezoneOffset";
  public static final String SET_TIME = "setTime";
  public static final String SET_MILLISECONDS = "setMilliseconds";
  public static final String SET_UTCMILLISECONDS = "setUTCMilliseconds";
  public static final String SET_SECONDS = "setSeconds";
  public static final String SET_UTCSECONDS = "setUTCSeconds";
  public static final String SET_MINUTES = "setMinutes";
  public static final String SET_UTCMINUTES = "setUTCMinutes";
  public static final String SET_HOURS = "setHours";
  public static final String SET_UTCHOURS = "setUTCHours";
  public static final String SET_DATE = "setDate";
  public static final String SET_UTCDATE = "setUTCDate";
  public static final String SET_MONTH = "setMonth";
  public static final String SET_UTCMONTH = "setUTCMonth";
  public static final String SET_FULLYEAR = "setFullYear";
  public static final String SET_UTCFULLYEAR = "setUTCFullYear";
  public static final String TO_UTCSTRING = "toUTCString";
  public static final String SET_YEAR = "setYear";
  public static final String GET_YEAR = "getYear";
  public static final String TO_GMTSTRING = "toGMTString";
  public static final String TO_DATESTRING = "toDateString";
  public static final String TO_TIMESTRING = "toTimeString";
  public static final String TO_LOCALEDATESTRING = "toLocaleDateString";
  public static final String TO_LOCALETIMESTRING = "toLocaleTimeString";
  public static final String UTC = "UTC";

  // RegExp
  public static final String COMPILE = "compile";
  public static final String EXEC = "exec";
  public static final String TEST = "test";
  
  // String
  public static final String CHAR_AT = "charAt";
  public static final String CHAR_CODE_AT = "charCodeAt";
  public static final String CONCAT = "concat";
  public static final String FROM_CHAR_CODE = "fromCharCode";
  public static final String INDEX_OF = "indexOf";
  public static final String LAST_INDEX_OF = "lastIndexOf";
  public static final String LOCALE_COMPARE = "localeCompare";
  public static final String MATCH = "match";
  public static final String REPLACE = "replace";
  public static final String SEARCH = "search";
  public static final String SLICE = "slice";
  public static final String SPLIT = "split";
  public static final String SUBSTR = "substr";
  public static final String SUBSTRING = "substring";
  public static final String TO_LOCALE_LOWERCASE = "toLocaleLowerCase";
  public static final String TO_LOCALE_UPPERCASE = "toLocaleUpperCase";
  public static final String TO_LOWERCASE = "toLowerCase";
  public static final String TO_UPPERCASE = "toUpperCase";
  
  // Global functions
  public static final String ESCAPE = "escape";
  public static final String UNESCAPE = "unescape";
  /**
   * Global function names, including eval and the four URI encoding and decoding functions.
   */
  public static final String EVAL = "eval";
  public static final String DECODE_URI = "decodeURI";
  public static final String DECODE_URI_COMPONENT = "decodeURIComponent";
  public static final String ENCODE_URI = "encodeURI";
  public static final String ENCODE_URI_COMPONENT = "encodeURIComponent";

  // Array
  public static final String JOIN = "join";
  /**
   * Array method names; the array length itself uses the shared LENGTH name.
   */
  public static final String POP = "pop";
  public static final String PUSH = "push";
  public static final String REVERSE = "reverse";
  public static final String SHIFT = "shift";
  public static final String SORT = "sort";
  public static final String SPLICE = "splice";
  public static final String UNSHIFT = "unshift";

  // Number
  public static final String TO_FIXED = "toFixed";
  public static final String TO_EXPONENTIAL = "toExponential";
  public static final String TO_PRECISION = "toPrecision";
  
  /**
   * Four Number constant names declared in one statement, all public static final strings like the
   * rest.
   */
  public static final String MAX_VALUE = "MAX_VALUE",
                             MIN_VALUE = "MIN_VALUE",
                             NEGATIVE_INFINITY = "NEGATIVE_INFINITY",
                             POSITIVE_INFINITY = "POSITIVE_INFINITY";
  
  // Global and global object
  public static final String GLOBAL = "global";
  /**
   * NaN and Infinity here are property names, not numeric values.
   */
  public static final String NAN = "NaN";
  public static final String INFINITY = "Infinity";
  public static final String IS_NAN = "isNaN";
  public static final String IS_FINITE = "isFinite";
  public static final String PARSE_FLOAT = "parseFloat";
  public static final String PARSE_INT = "parseInt";
  public static final String PACKAGES = "Packages";

  // XML
  public static final String XML      = "XML";
  /**
   * Class names for XML values and lists; like the namespace names, they are not in classNames.
   */
  public static final String XML_LIST = "XMLList";

  // Java wrapper class names
  public static final String JAVA_ARRAY          = "JavaArray";
  /**
   * Class names for the wrappers around Java arrays, classes, packages, methods, constructors and
   * objects, with one array name per primitive element type.
   */
  public static final String JAVA_CONSTRUCTOR    = "JavaConstructor";
  public static final String JAVA_OVERLOADED_METHOD = "JavaOverloadedMethod";
  public static final String JAVA_OVERLOADED_CONSTRUCTOR = "JavaOverloadedConstructor";
  public static final String JAVA_PACKAGE        = "JavaPackage";
  public static final String JAVA_CLASS          = "JavaClass";
  public static final String JAVA_METHOD         = "JavaMethod";
  public static final String JAVA_INTERFACE      = "JavaInterface";
  public static final String JAVA_OBJECT         = "JavaObject";
  public static final String JAVA_BYTE_ARRAY  = "JavaByteArray";
  public static final String JAVA_LONG_ARRAY  = "JavaLongArray";
  public static final String JAVA_INT_ARRAY   = "JavaIntArray";
  public static final String JAVA_SHORT_ARRAY = "JavaShortArray";
  public static final String JAVA_CHAR_ARRAY  = "JavaCharArray";
  public static final String JAVA_DOUBLE_ARRAY = "JavaDoubleArray";
  public static final String JAVA_FLOAT_ARRAY = "JavaFloatArray";
  public static final String JAVA_BOOLEAN_ARRAY = "JavaBooleanArray";
  
  /**
   * Each class name maps to itself, so a lookup both checks membership and returns the shared
   * constant. Fifteen names are stored: eight class names and the seven error names; Math,
   * Arguments, InternalError, XML and the Java wrapper names are not.
   */
  public static final Hashtable classNames = new Hashtable();
  /**
   * Holds the long array that RuntimeHelper.allocateArray returns for length 0, so callers can
   * reuse one instance.
   */
  public static final long[] emptyLongArray = RuntimeHelper.allocateArray(0);
  
  // put them into the hashtable
  static {
  	// The block runs during class initialisation, after classNames is created at its declaration
  	// above, so other classes see it already filled.
  	classNames.put(ARRAY, ARRAY);
  	classNames.put(BOOLEAN_CLASS, BOOLEAN_CLASS);
  	classNames.put(DATE, DATE);
  	classNames.put(ERROR, ERROR);
  	classNames.put(EVAL_ERROR, EVAL_ERROR);
  	classNames.put(FUNCTION_CLASS, FUNCTION_CLASS);
  	classNames.put(NUMBER_CLASS, NUMBER_CLASS);
  	classNames.put(OBJECT_CLASS, OBJECT_CLASS);
  	classNames.put(RANGE_ERROR, RANGE_ERROR);
  	classNames.put(REFERENCE_ERROR, REFERENCE_ERROR);
  	classNames.put(REG_EXP, REG_EXP);
  	classNames.put(STRING_CLASS, STRING_CLASS);
  	classNames.put(SYNTAX_ERROR, SYNTAX_ERROR);
  	classNames.put(TYPE_ERROR, TYPE_ERROR);
  	classNames.put(URI_ERROR, URI_ERROR);
  }
}
