/*
 * Parses and evaluates one expression string in a single pass: grammar methods from
 * assignmentExpression down to primary consume pendingText from the front and return Operand
 * objects. The token helpers getOp, getIdentifier, getStringConst and parseNumber each cut what
 * they match off pendingText and trim it. An Operand records where its value lives (local,
 * instance field, array element, static field, candidate methods, or a plain raw value), and all
 * reads, writes and method calls go through BaseDebugAPI. The shared suppressDepth counter turns
 * Operand methods into no-ops while a skipped branch of ?:, && or || is parsed. The constructor
 * runs the whole parse, requires every character to be consumed, keeps any assignable result for
 * setValue, and converts the final value to the expected type when one is given.
 */
package net.rim.ide.core;

import net.rim.ide.DebugAddress;
import net.rim.ide.DebugValue;

import java.util.Vector;

import net.rim.dwarf.DerivedType;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugStaticField;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.Type;

/**
 * Evaluates a Java expression in the context of the current debug location.
 * Supports field access, method invocation and the Java operators other than
 * pre- and post- increment and -decrement.
 */

public class DebugExpression implements VMConst {

   /**
    * setValue allows you to set the value of an LValue from an external client.
    */
   public void setValue( DebugValue v ) throws IDEError {
      // _lValue is set only by the constructor, and only when the parsed result could take an
      // assignment, so for any other expression the value is dropped without error.
      if( _lValue == null ) return;
      _lValue.assign( v );
   }

   /**
    * The pendingText string contains everything that is left to be evaluated
    */
   private String pendingText;
   /**
    * Obtained from host in the constructor; every type lookup, read, write, string creation and
    * method invocation against the target goes through it.
    */
   private BaseDebugAPI debugApi;
   /**
    * Also passed into each DebugValue built from a result.
    */
   private DebugAPIHost host;

   /**
    * One term of the expression being evaluated. kind decides which other fields matter: local for
    * LOCAL, objectRef and member for FIELD, arrayRef and arrayIndex for ARRAY_ELEMENT, member for
    * STATIC_FIELD, methods (plus objectRef for instance calls) for the method kinds, and rawValue
    * for RVALUE. Being an inner class, it reads the outer debugApi, suppressDepth and pendingText
    * directly.
    */
   class Operand {

      private final static int RVALUE = 0;
      private final static int LOCAL = 1;
      private final static int FIELD = 2;
      private final static int ARRAY_ELEMENT = 3;
      private final static int STATIC_FIELD = 4;
      private final static int METHOD = 5;
      private final static int STATIC_METHOD = 6;

      /**
       * One of the kind constants above, set by resolveAtom, findField, fieldAccess, subscript,
       * invoke or the set helpers.
       */
      int kind;
      /**
       * type also decides how rawValue is read: float ids (11) keep raw IEEE bits in the low 32
       * bits, double ids (12) keep raw 64-bit bits, integer and boolean ids keep the number
       * itself, and references keep the object handle widened from int.
       */
      Type type;   // the type of the object/local expressed by this operand,
         // could represent static value
      long rawValue; // the raw value
      DebugVariable local;
      int objectRef; // 0 == static
      DebugField member; // the field/method
      Vector methods; // the methods we're trying to expose/disambiguate
      /**
       * For ARRAY_ELEMENT, arrayRef is the array handle and arrayIndex has already been checked in
       * subscript to be below that array's length.
       */
      int arrayRef;
      int arrayIndex;

      /**
       * Returns a new RVALUE that holds the current value, read from the target according to kind,
       * and keeps this operand's type. Callers such as binaryOp change that copy in place without
       * touching the original location. A method reference has no value on its own and throws.
       */
      Operand getRValue() throws IDEError { //   convert to an rvalue
         // While a short-circuited operand is being parsed, no read reaches the target and the
         // operand itself is handed back.
         if( suppressDepth != 0 )
               return this;
         Operand rv = new Operand();
         rv.kind = RVALUE;
         rv.type = type;
         switch( kind ){
         case RVALUE:
            rv.rawValue = rawValue;
            break;
         case LOCAL:
            rv.rawValue = debugApi.localValue( local ).getRawLong();
            break;
         case FIELD:
            rv.rawValue = debugApi.getObjectField( objectRef, member ).getRawLong();
            break;
         case ARRAY_ELEMENT:
            rv.rawValue = debugApi.getArrayElement( arrayRef, arrayIndex ).getRawLong();
            break;
         case STATIC_FIELD:
            rv.rawValue = debugApi.staticValue( member ).getRawLong();
            break;
         case METHOD:
         case STATIC_METHOD:
            Util.throwError( "ErrorMethodNoRValue" );
            break;
         }
         return rv;
      }

      /**
       * Writes through the debug API using the DebugField or DebugVariable overloads. An RVALUE
       * silently ignores the write, while a method reference throws.
       */
      void assign( DebugValue v ) throws IDEError {
         // Unlike assignTo, nothing is written while evaluation is suppressed, and no type check
         // or conversion happens here: v is written as given.
         if( suppressDepth != 0 )
               return;
         switch( kind ){
         case RVALUE:
            break;
         case LOCAL:
            debugApi.setLocal( local, v );
            break;
         case FIELD:
            debugApi.setObjectField( objectRef, member, v );
            break;
         case ARRAY_ELEMENT:
            debugApi.setArrayElement( arrayRef, arrayIndex, v );
            break;
         case STATIC_FIELD:
            debugApi.setStatic( member, v );
            break;
         case METHOD:
         case STATIC_METHOD:
            Util.throwError( "ErrorMethodNoLValue" );
            break;
         }
      }

      /**
       * Collects overload candidates lazily. fieldAccess, findField and resolveAtom may call this
       * several times for the same name, and invoke later chooses one candidate.
       */
      void addMethod( DebugMethod method ) {
         if( suppressDepth != 0 )
               return;
         if( methods == null )
            methods = new Vector();
         methods.addElement( method );
      }

      /**
       * Reads the low 32 bits of rawValue as IEEE float bits, so rawValue 0x3F800000 gives 1.0f;
       * this is only meaningful while type id is 11.
       */
      float asFloat() {
         if( suppressDepth != 0 )
               return 0;
         return Float.intBitsToFloat( (int)rawValue );
      }

      /**
       * Reads all 64 bits as IEEE double bits; this is only meaningful while type id is 12.
       */
      double asDouble() {
         if( suppressDepth != 0 )
               return 0;
         return Double.longBitsToDouble( rawValue );
      }

      /**
       * Stores raw bits rather than a numeric value; the caller is responsible for setting type to
       * the float id as well.
       */
      void setFloat( float f ) {
         if( suppressDepth != 0 )
               return;
         rawValue = Float.floatToRawIntBits( f );
      }

      void setDouble( double d ) {
         if( suppressDepth != 0 )
               return;
         rawValue = Double.doubleToRawLongBits( d );
      }

      /**
       * For ids 7, 8 and 10 only the type is replaced and the raw handle stays as it is; every
       * other target goes through a numeric conversion.
       */
      void convertTo( Type toType ) throws IDEError {
         if( suppressDepth != 0 )
               return;
         
         switch( toType.getTypeId() ){
         case 7: // drop through
         case 8: // drop through
         case 10:
            type = toType;
            break;
         default:
            convertToPrimitive( toType.getTypeId() );
            break;
         }
      }
      
      /**
       * Changes rawValue in place from the current type to toType. The inner switches read the old
       * type id, so type is replaced only afterwards. For example, int 3 converted to 11 passes
       * through setFloat(3), and rawValue then holds the bits of 3.0f. Float or double to an
       * integer id truncates toward zero, so 3.7 becomes 3. Integer sources converted to another
       * integer id keep rawValue as it was, and only type changes.
       */
      void convertToPrimitive( int toType ) throws IDEError {
         if( suppressDepth != 0 )
               return;
         switch( toType ){
         case 11: // float
            switch( type.getTypeId() ){ // convert to a float
            case 11:
               break;
            case 12:
               setFloat( (float)asDouble() );
               break;
            default:
               // rawValue is an integer here, so it is converted numerically through the
               // long-to-float cast and is not reinterpreted as bits.
               setFloat( rawValue );
               break;
            }
            type = debugApi.getBaseType( 11 );
            break;
         case 12: // double
            switch( type.getTypeId() ){ // convert to a double
            case 11:
               setDouble( asFloat() );
               break;
            case 12:
               break;
            default:
               setDouble( rawValue );
               break;
            }
            type = debugApi.getBaseType( 12 );
            break;
         default:
            switch( type.getTypeId() ){ // convert to a number of appropriate width
            case 11:
               rawValue = (long)asFloat();
               break;
            case 12:
               rawValue = (long)asDouble();
               break;
            }
            type = debugApi.getBaseType( toType );
            break;
         }
      }

      /**
       * Only a DebugClass named java.lang.String counts as a string. Subclasses and other reference
       * types do not.
       */
      boolean isString( Operand t ) {
         // Tests t rather than this, and matches on the exact class name only.
         if( suppressDepth != 0 )
               return false;
         if( t.type.getTypeId() == 7 ){
            DebugClass ct = (DebugClass)t.type;
            if( ct.getClassName().equals( "java.lang.String" ) ){
               return true;
            }
         }
         return false;
      }

      /**
       * Rejects ids 7, 8 and 10 for arithmetic and ordering operators. op is an index into ops, so
       * the error shows the operator text, for example ops[PLUS] is "+".
       */
      void checkOperand( int op, Operand t ) throws IDEError {
         if( suppressDepth != 0 )
               return;
         switch( t.type.getTypeId() ){
         case 7: // drop through
         case 8: // drop through
         case 10:
            Util.throwError( "ErrorBadOperand", ops[op] );
            break;
         }
      }

      /**
       * Accepts only ids 2 to 6, which primitiveTypeNames gives as byte, char, short, int and
       * long; boolean (1), float and double fail. op is only the text for the error message.
       */
      void checkIntegral( Operand result, String op ) throws IDEError {
         if( suppressDepth != 0 )
               return;
         switch( result.type.getTypeId() ){
         case 2: // Fallthrough
         case 3: // Fallthrough
         case 4: // Fallthrough
         case 5: // Fallthrough
         case 6:
            break;
         default:
            Util.throwError( "ErrorNotIntegral", op, result.type.getTypeName() );
         }
      }

      /**
       * Creates a new string object in the target. The operand becomes an RVALUE holding the new
       * handle, typed by asking the target for that object's class.
       */
      void setString( String str ) throws IDEError {
         if( suppressDepth != 0 )
               return;
         kind = RVALUE;
         rawValue = debugApi.newString( str );
         type = debugApi.getObjectType( (int)rawValue );
      }

      /**
       * Narrows rawValue to the Java type before formatting, so rawValue 300 shown as byte (id 2)
       * gives "44". Ids outside the primitive set give null, which toDisplayString turns into
       * "null".
       */
      private String formatPrimitive( int typeId, long rValue ) {
         if( suppressDepth != 0 )
               return "";
         switch( typeId ){
         case 1:
            return new Boolean( rValue != 0 ).toString();
         case 2:
            return java.lang.Byte.toString( (byte)rValue );
         case 3:
            return java.lang.Character.toString( (char)rValue );
         case 4:
            return java.lang.Short.toString( (short)rValue );
         case 5:
            return java.lang.Integer.toString( (int)rValue, 10 );
         case 6:
            return java.lang.Long.toString( rValue, 10 );
         case 11:
            return java.lang.Float.toString( Float.intBitsToFloat( (int)rValue ) );
         case 12:
            return java.lang.Double.toString( Double.longBitsToDouble( rValue ) );
         default:
            return null;
         }
      }

      /**
       * Used by binaryOp for string concatenation. Class-typed values first try stringDisplay and
       * then call toString in the target; any failure of that call is swallowed, and the text
       * becomes "null".
       */
      String toDisplayString() {
         if( suppressDepth != 0 )
               return "";
         String str;
         if( !( type instanceof DebugClass ) ){
            str = formatPrimitive( type.getTypeId(), rawValue );
         }else{
            str = debugApi.stringDisplay( (DebugClass)type, (int)rawValue );
            if( str == null ){
               try{
                  str = debugApi.invokeToString( (int)rawValue );
               }catch( java.lang.Throwable ex ){}
            }
         }
         if( str == null )
            str = "null";
         return str;
      }

      /**
       * Works on rvalue copies of both sides, so no location is written here; assignTo does that
       * for compound assignment. If either side is a java.lang.String, the result is a new target
       * string of both display texts, so "a" + 1 gives "a1". Otherwise both sides are converted to
       * the larger of their two type ids, so int (5) times double (12) is computed as doubles.
       */
      Operand binaryOp( int op, Operand rhs ) throws IDEError {
         if( suppressDepth != 0 )
               return this;
         Operand result = getRValue();
         rhs = rhs.getRValue();
         if( isString( result ) || isString( rhs ) ){
            result.setString( result.toDisplayString() + rhs.toDisplayString() );
         }else{
            checkOperand( op, result );
            checkOperand( op, rhs );
            // The promotion rule is the numeric maximum of the ids: char (3) plus short (4) is
            // typed short, and byte plus byte stays typed byte.
            int resultType = java.lang.Math.max( result.type.getTypeId(), rhs.type.getTypeId() );
            // convert up to larger type
            result.convertToPrimitive( resultType );
            rhs.convertToPrimitive( resultType );
            result.type = debugApi.getBaseType( resultType );
            // Integer / and % by zero raise ArithmeticException, which is turned into an IDEError
            // carrying the same message.
            try{
               switch( op ){
               case BIT_OR:
                  // checkIntegral looks only at the promoted result type, so a float on either
                  // side makes bitwise and shift operators fail.
                  checkIntegral( result, ops[op] );
                  result.rawValue |= rhs.rawValue;
                  break;
               case BIT_XOR:
                  checkIntegral( result, ops[op] );
                  result.rawValue ^= rhs.rawValue;
                  break;
               case SHL:
                  checkIntegral( result, ops[op] );
                  // Shifts act on the full 64-bit rawValue, and Java uses only the low six bits of
                  // the count.
                  result.rawValue <<= (int)rhs.rawValue;
                  break;
               case SHR:
                  checkIntegral( result, ops[op] );
                  result.rawValue >>= (int)rhs.rawValue;
                  break;
               case USHR:
                  checkIntegral( result, ops[op] );
                  result.rawValue >>>= (int)rhs.rawValue;
                  break;
               case BIT_AND:
                  checkIntegral( result, ops[op] );
                  result.rawValue &= rhs.rawValue;
                  break;
               case PLUS:
                  switch( resultType ){
                  case 11:
                     result.setFloat( result.asFloat() + rhs.asFloat() );
                     break;
                  case 12:
                     result.setDouble( result.asDouble() + rhs.asDouble() );
                     break;
                  default:
                     result.rawValue += rhs.rawValue;
                     break;
                  }
                  break;
               case MINUS:
                  switch( resultType ){
                  case 11:
                     result.setFloat( result.asFloat() - rhs.asFloat() );
                     break;
                  case 12:
                     result.setDouble( result.asDouble() - rhs.asDouble() );
                     break;
                  default:
                     result.rawValue -= rhs.rawValue;
                     break;
                  }
                  break;
               case MUL:
                  switch( resultType ){
                  case 11:
                     result.setFloat( result.asFloat() * rhs.asFloat() );
                     break;
                  case 12:
                     result.setDouble( result.asDouble() * rhs.asDouble() );
                     break;
                  default:
                     result.rawValue *= rhs.rawValue;
                     break;
                  }
                  break;
               case DIV:
                  switch( resultType ){
                  case 11:
                     result.setFloat( result.asFloat() / rhs.asFloat() );
                     break;
                  case 12:
                     result.setDouble( result.asDouble() / rhs.asDouble() );
                     break;
                  default:
                     result.rawValue /= rhs.rawValue;
                     break;
                  }
                  break;
               case MOD:
                  checkIntegral( result, ops[op] );
                  result.rawValue %= rhs.rawValue;
                  break;
               default:
                  Util.throwError( "ErrorBadBinary" );
                  break;
               }
            }catch( java.lang.ArithmeticException ae ){
               throw new IDEError( ae.getMessage() );
            }
         }
         return result;
      }

      /**
       * Acts on an rvalue copy. MINUS negates in the float, double or integer form of the value.
       * NOT accepts any non-reference operand through isTrue, so !5 gives false and !0 gives true,
       * both typed boolean.
       */
      Operand unaryOp( int op ) throws IDEError { // op applied to this
         if( suppressDepth != 0 )
               return this;
         Operand result = getRValue();
         checkOperand( op, result );
         switch( op ){
         case MINUS:
            switch( result.type.getTypeId() ){
            case 11:
               result.setFloat( -result.asFloat() );
               break;
            case 12:
               result.setDouble( -result.asDouble() );
               break;
            default:
               result.rawValue = -result.rawValue;
               break;
            }
            break;
         case BIT_NOT:
            checkIntegral( result, ops[op] );
            result.rawValue = ~result.rawValue;
            break;
         case NOT:
            result.setBoolean( !result.isTrue() );
            break;
         default:
            Util.throwError( "ErrorBadUnary" );
            break;
         }
         return result;
      }

      /**
       * EQ and NE skip checkOperand, so references can be compared. For obj == null, null is a
       * long 0, the maximum id is 7, and the two raw handles are compared as integers. The sign of
       * the difference of the converted values gives comparison -1, 0 or 1, and the chosen
       * operator then turns it into a boolean RVALUE.
       */
      Operand compare( int op, Operand rhs ) throws IDEError {
         if( suppressDepth != 0 )
               return this;
         Operand result = getRValue();
         rhs = rhs.getRValue();
         switch( op ){
         case NE:
         case EQ:
            break;
         default:
            checkOperand( op, result );
            checkOperand( op, rhs );
            break;
         }
         // Both sides are converted to the same id first, so 1 < 1.5 compares 1.0 with 1.5 as
         // doubles.
         int resultType = java.lang.Math.max( result.type.getTypeId(), rhs.type.getTypeId() );
         result.convertToPrimitive( resultType );
         rhs.convertToPrimitive( resultType );
         int comparison = 0;
         switch( resultType ){
         case 11:
            {
               float diff = result.asFloat() - rhs.asFloat();
               if( diff > 0 ) comparison = 1;
               else if( diff < 0 ) comparison = -1;
            }
            break;
         case 12:
            {
               double diff = result.asDouble() - rhs.asDouble();
               if( diff > 0 ) comparison = 1;
               else if( diff < 0 ) comparison = -1;
            }
            break;
         default:
            {
               long diff = result.rawValue - rhs.rawValue;
               if( diff > 0 ) comparison = 1;
               else if( diff < 0 ) comparison = -1;
            }
            break;
         }
         switch( op ){
         case GE:
            result.setBoolean( comparison >= 0 );
            break;
         case GT:
            result.setBoolean( comparison > 0 );
            break;
         case LE:
            result.setBoolean( comparison <= 0 );
            break;
         case LT:
            result.setBoolean( comparison < 0 );
            break;
         case NE:
            result.setBoolean( comparison != 0 );
            break;
         case EQ:
            result.setBoolean( comparison == 0 );
            break;
         default:
            Util.throwError( "ErrorBadCompare" );
            break;
         }
         return result;
      }

      /**
       * Turns the operand itself into a boolean RVALUE. compare and the logical operators use this
       * to overwrite an rvalue copy or the running left operand.
       */
      void setBoolean( boolean value ) {
         if( suppressDepth != 0 )
               return;
         kind = RVALUE;
         rawValue = ( value ? 1 : 0 );
         type = debugApi.getBaseType( 1 );
      }

      /**
       * resolveAtom uses this for null, which becomes an RVALUE 0 typed long.
       */
      void setLong( long value ) {
         if( suppressDepth != 0 )
               return;
         kind = RVALUE;
         rawValue = value;
         type = debugApi.getBaseType( 6 );
      }

      /**
       * Any non-zero raw value counts as true. While suppressed it returns false, so a nested ?:
       * inside a skipped branch takes its false side without reading the target.
       */
      boolean isTrue() throws IDEError {
         if( suppressDepth != 0 )
               return false;
         return getRValue().rawValue != 0;
      }

      //     something that isn't an rvalue
      Operand assignTo( Operand rhs ) throws IDEError {
         if( suppressDepth != 0 )
               return this;
         rhs = rhs.getRValue();
         assignmentCompatible( type, rhs.type, rhs );
         rhs.convertTo( type ); 
         DebugValue value = new DebugValue( host, type, rhs.rawValue );
         switch( kind ){
         case RVALUE:
            Util.throwError( "ErrorCantAssignToRValue" );
            break;
         case LOCAL:
            debugApi.setLocal(local.getSlot(), value);
            break;
         case FIELD:
            debugApi.setObjectField( objectRef, debugApi.fieldOffset(member), value );
            break;
         case ARRAY_ELEMENT:
            debugApi.setArrayElement( arrayRef, arrayIndex, value );
            break;
         case STATIC_FIELD:
            // DebugStaticField members are refused here, matching isLValue2, which reports them as
            // not assignable.
            if( member instanceof DebugStaticField ){
               Util.throwError( "ErrorCantAssignToRValue" );
               break;
            }
            debugApi.setStatic( debugApi.getClassType( member ).getClassId(), 
               debugApi.fieldOffset( member ), value );
            break;
         case METHOD:
         case STATIC_METHOD:
            Util.throwError( "ErrorMethodNoLValue" );
            break;
         }
         return rhs;
      }

      /**
       * Tells the parser whether an assignment operator may follow. DebugMethod references count as
       * lvalues here, and assignTo rejects them later.
       */
      boolean isLValue2(){ // is it possible to assign to this object/local thing
         if( suppressDepth != 0 )
               return false;
         switch( kind ){
         case RVALUE:
            return false;
         case STATIC_FIELD:
            return !( member instanceof DebugStaticField );
         default:
            return true;
         }
      }

      /**
       * The index must be integral, checked on its declared type. Both the declared type and the
       * type the target reports for the object must be array types, and a null array throws
       * ErrorNullIndex. The result is an ARRAY_ELEMENT location, so a[i] can be read later or
       * assigned, with its element type taken from the array's actual type.
       */
      Operand subscript( Operand index ) throws IDEError { // e1[e2]
         if( suppressDepth != 0 )
               return this;
         checkIntegral( index, "subscript" );
         if( !( type instanceof DerivedType ) ){
            Util.throwError( "ErrorBadSubscript", type.getTypeName() );
         }
         int array = (int)getRValue().rawValue;
         if( array == 0 ){
            Util.throwError( "ErrorNullIndex" );
         }
         Type dynamicType = debugApi.getObjectType( array );
         if( ! ( dynamicType instanceof DerivedType ) ){
            Util.throwError( "ErrorBadSubscript", dynamicType.getTypeName() );
         }
         DerivedType at = (DerivedType)dynamicType;
         int size = at.getLength();
         at.getDimensions();
         int iValue = (int)( index.getRValue().rawValue );
         // Only the upper bound is checked here: with length 3, index 3 throws
         // ErrorIndexOutOfBounds with the text "3".
         if( iValue >= size ){
            Util.throwError( "ErrorIndexOutOfBounds", Integer.toString( iValue ) );
         }
         Operand result = new Operand();
         result.kind = ARRAY_ELEMENT;
         result.arrayRef = array;
         result.arrayIndex = iValue;
         result.type = BaseDebugAPI.arrayElementType( at );
         return result;
      }

      /**
       * On an array, only "length" is handled, and it gives an int RVALUE. Otherwise the declared
       * type must be a class, but the lookup uses the object's actual class in the target, so a
       * field declared only in a subclass is still found. Fields are searched first up the
       * superclass chain, and the first match wins, so a subclass field hides a superclass field
       * of the same name.
       */
      Operand fieldAccess( String fieldName ) throws IDEError { 
         if( suppressDepth != 0 )
               return this;
         if( type instanceof DerivedType && fieldName.equals( "length" ) ){ // arrays expose only length
            int array = (int)getRValue().rawValue;
            if( array == 0 ){
               Util.throwError( "ErrorNullIndex" );
            }
            DerivedType at = (DerivedType)debugApi.getObjectType( array );
            int size = at.getLength();
            Operand result = new Operand();
            result.kind = RVALUE;
            result.rawValue = size;
            result.type = debugApi.getBaseType( 5 );
            return result;
         }
         if( !( type instanceof DebugClass ) ){
            Util.throwError( "ErrorBadDot", type == null ? "null" : type.getTypeName() );
         }
         int object = (int)getRValue().rawValue;
         Type dynamicType = debugApi.getObjectType( object );
         if( ! ( dynamicType instanceof DebugClass ) ){
            Util.throwError( "ErrorNoValue", fieldName );
         }
         DebugClass ct = (DebugClass)dynamicType;
         for( DebugClass ccl = ct; ccl != null; ccl = debugApi.getSuperClass( ccl )){
            for( int i = 0; i < ccl.getFieldCount(); ++i ){ 
               DebugField f = ccl.getField( i );
               if( f.getName().equals( fieldName ) ){
                  Operand result = new Operand();
                  result.kind = FIELD;
                  result.objectRef = object;
                  result.type = debugApi.getType( f );
                  result.member = f;
                  return result;
               }
            }
         }
         // For methods, every overload with the name in the nearest class that declares any of
         // them is collected; superclass overloads beyond that class are not added. If Sub
         // declares foo(int) and Base declares foo(String), only foo(int) becomes a candidate.
         for( DebugClass ccl = ct; ccl != null; ccl = debugApi.getSuperClass( ccl )){
            Operand result = null; // allow overloaded method defn
            for( int i = 0; i < ccl.getMethodCount(); ++i ){ 
               DebugMethod m = ccl.getMethod( i );
               if( m.getName().equals( fieldName ) ){
                  if( result == null ){
                     result = new Operand();
                     result.kind = METHOD;
                     result.objectRef = object;
                  }
                  result.addMethod( m );
               }
            }
            if( result != null ){
               return result;
            }
         }
         Util.throwError( "ErrorNotField", fieldName, ct.getClassName() );
         return null; // for the compiler
      }

      /**
       * Picks one overload from methods and calls it in the target. Only candidates with the
       * wanted static flag (attribute bit 2) and a matching argument count are scored. Each score
       * is the sum of assignmentCompatible costs, and the lowest wins. With f(long) and f(double)
       * and an int argument, the costs are 1 and 3, so f(long) is called.
       */
      Operand invoke( Vector args ) throws IDEError { // args have types
         if( suppressDepth != 0 )
               return this;
         if( !debugApi.invokeMethodSupported() ){ 
            Util.throwError( "ErrorInvokeMethodNotSupported" );
         }
         int numArgs = args.size();
         boolean wantStatic = true;
         int parmOffset = 0;
         int numParameters = 0;
         switch( kind ){
         case METHOD:
            wantStatic = false;
            break;
         case STATIC_METHOD:
            break;
         default:
            Util.throwError("ErrorNotAMethod", toString());
            return null; //for compiler
         }
         DebugMethod methodToCall = null;
         int methodToCallDistance = Integer.MAX_VALUE;
         for( int i = 0; i < methods.size(); ++i ){
            DebugMethod method = (DebugMethod)methods.elementAt( i );
            int attributes = method.getAttributes();
            // Instance methods count the receiver as parameter 0, so parmOffset 1 shifts argument
            // j to parameter j+1: a.foo(x) needs a method with two parameters.
            if( ( attributes & 2 ) != 0 ){ // static
               if( wantStatic ){
                  parmOffset = 0;
               }else{
                  continue;
               }
            }else{
               if( wantStatic ){
                  continue;
               }else{
                  parmOffset = 1;
               }
            }
            if( (method.getParameterCount() - parmOffset) == numArgs ){
               int parmDistance = 0;
               int j;
               for( j = 0; j < numArgs; ++j ){
                  Operand arg = (Operand)args.elementAt( j );
                  try{
                     parmDistance += assignmentCompatible( debugApi.getParameterType( method, j + parmOffset ),
                        arg.getType2(), arg.getRValue() );
                  }catch( IDEError ex ){
                     parmDistance = Integer.MAX_VALUE;
                     break;
                  }
               }
               if( parmDistance < methodToCallDistance ){
                  methodToCallDistance = parmDistance;
                  methodToCall = method;
                  numParameters = method.getParameterCount();
               }
            }
         }
         if( methodToCall == null ){
            Util.throwError( "ErrorNoMatchingMethod" );
         }
         // Every accepted candidate shares wantStatic, so the parmOffset left by the loop matches
         // methodToCall. parmTypes and parms are parallel arrays sized by the full parameter
         // count, with the receiver in slot 0 for instance calls.
         int[] parmTypes = new int[numParameters];
         long[] parms = new long[numParameters];
         if( !wantStatic ){
            parmTypes[0] = 7; // object reference
            parms[0] = objectRef;
         }
         for( int i = 0; i < numArgs; ++i ){
            Operand arg = (Operand)args.elementAt( i );
            Operand rv = arg.getRValue();
            rv.convertTo( methodToCall.getArgumentType( i+parmOffset ) );
            parmTypes[i+parmOffset] = rv.type.getTypeId();
            parms[i+parmOffset] = rv.rawValue;
         }
         Type returnType = debugApi.getType( methodToCall );
         BaseDebugAPI.InvokeResult rc = debugApi.invokeMethod(debugApi.getClassType(methodToCall).getClassId(),
            methodToCall.getReference().getIndex(), returnType.getTypeId(), parmTypes, parms);
         Operand term = new Operand();
         term.kind = RVALUE;
         term.rawValue = rc.getResult();
         // Object results are typed by the returned object's actual class rather than by the
         // declared return type.
         if( rc.isObject() ){
            term.type = debugApi.getObjectType( (int)term.rawValue );
         }else{
            term.type = returnType;
         }
         return term;
      }

      /**
       * Raised by the literal parsers when the digits fit the syntax but not the width;
       * parseLiteral turns it into an IDEError naming int or long.
       */
      class NumberOverflowException extends java.lang.Exception {}

      // Literal parsers that report values too large for their type
      // with NumberOverflowException.
      String stripLeadingZeros( String str ) {
         int i;
         for( i = 0; i < str.length() && str.charAt( i ) == '0'; ++i ){}
         return str.substring( i );
      }

      /**
       * Accumulates in a long and checks the limit of 16 significant digits after the loop.
       * "ffffffffffffffff" is accepted and gives -1L, and an empty string gives 0. A non-hex
       * character throws NumberFormatException, which resolveAtom catches so that it can try other
       * readings.
       */
      long parseHex( String str ) throws NumberOverflowException {
         long result = 0;
         str = stripLeadingZeros( str );
         int length = str.length();
         for( int i = 0; i < length; ++i ){
            result *= 16;
            char ch = str.charAt( i );
            switch( ch ){
            case '0': // Fall thru
            case '1': // Fall thru
            case '2': // Fall thru
            case '3': // Fall thru
            case '4': // Fall thru
            case '5': // Fall thru
            case '6': // Fall thru
            case '7': // Fall thru
            case '8': // Fall thru
            case '9':
               result += ( ch - '0' );
               break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
               result += ( ch - 'a' ) + 10;
               break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
               result += ( ch - 'A' ) + 10;
               break;
            default:
               throw new java.lang.NumberFormatException();
            }
         }
         if( length > 16 ) throw new NumberOverflowException();
         return result;
      }

      /**
       * 22 octal digits hold 66 bits, so at that length the first significant digit may only be 1.
       * "1777777777777777777777" gives -1L, and "2000000000000000000000" overflows.
       */
      long parseOctal( String str ) throws NumberOverflowException {
         long result = 0;
         str = stripLeadingZeros( str );
         int length = str.length();
         for( int i = 0; i < length; ++i ){
            result *= 8;
            char ch = str.charAt( i );
            switch( ch ){
            case '0': // Fall thru
            case '1': // Fall thru
            case '2': // Fall thru
            case '3': // Fall thru
            case '4': // Fall thru
            case '5': // Fall thru
            case '6': // Fall thru
            case '7':
               result += ( ch - '0' );
               break;
            default:
               throw new java.lang.NumberFormatException();
            }
         }
         if( length > 22 ) throw new NumberOverflowException();
         if( length == 22 ){ // can only be 1 or 0 here
            if( str.charAt( 0 ) > '1' ) throw new NumberOverflowException();
         }
         return result;
      }

      /**
       * Accepts 1 to 19 digits, and any other length is a format error rather than an overflow.
       * Overflow is detected only as a wrap to a negative value, and Long.MIN_VALUE is let through
       * so that "9223372036854775808L" parses, letting unary minus form the smallest long.
       */
      long parseDecimal( String str ) throws NumberOverflowException {
         long result = 0;
         int length = str.length();
         if( length < 1 || length > 19 ) throw new java.lang.NumberFormatException();
         for( int i = 0; i < length; ++i ){
            result *= 10;
            char ch = str.charAt( i );
            switch( ch ){
            case '0': // Fall thru
            case '1': // Fall thru
            case '2': // Fall thru
            case '3': // Fall thru
            case '4': // Fall thru
            case '5': // Fall thru
            case '6': // Fall thru
            case '7': // Fall thru
            case '8': // Fall thru
            case '9':
               result += ( ch - '0' );
               break;
            default:
               throw new java.lang.NumberFormatException();
            }
         }
         if( result < 0 && result != java.lang.Long.MIN_VALUE ) 
               throw new NumberOverflowException();
         return result;
      }

      /**
       * Pairs raw bits with a type id, using the same encoding as Operand.rawValue, so resolveAtom
       * can copy both over directly.
       */
      class NumberLiteral {

         private long value;
         private int typeCode;

         NumberLiteral( long value, int type ) {
            this.value = value;
            this.typeCode = type;
         }

         NumberLiteral( float value ) {
            this.value = Float.floatToRawIntBits( value );
            this.typeCode = 11;
         }

         NumberLiteral( double value ) {
            this.value = Double.doubleToRawLongBits( value );
            this.typeCode = 12;
         }

         long getValue2() {
            return value;
         }

         int getTypeCode() {
            return typeCode;
         }
      }

      /**
       * Recognises only floating-point literals at the front of pendingText, and returns null with
       * the text untouched otherwise. "42" returns null and is left to the integer path. "1.5f"
       * gives a float, "2e3" gives the double 2000.0, ".5" gives 0.5, and "3d" gives 3.0. Text is
       * consumed only when a literal is returned.
       */
      NumberLiteral parseNumber() throws IDEError {
         NumberLiteral num = null;
         int i = 0;
         // [Digits] [.] [Digits] [ ( e|E ) [+|-] Digits ] [ [ f|F ] | [ d|D ] ] 
         boolean hasDigits1 = false;
         if( i < pendingText.length() && java.lang.Character.isDigit( pendingText.charAt( i ) ) ){
            hasDigits1 = true;
            do{ ++i; }while( i < pendingText.length() && 
                  java.lang.Character.isDigit( pendingText.charAt( i ) ));
         }
         boolean hasDot = false;
         if( i < pendingText.length() && pendingText.charAt( i ) == '.' ){
            hasDot = true;
            ++i;
         }
         boolean hasDigits2 = false;
         if( i < pendingText.length() && java.lang.Character.isDigit( pendingText.charAt( i ) ) ){
            hasDigits2 = true;
            do{ ++i; }while( i < pendingText.length() && 
                  java.lang.Character.isDigit( pendingText.charAt( i ) ));
         }
         boolean hasExponent = false;
         if( i < pendingText.length() && ( pendingText.charAt( i ) == 'e' || pendingText.charAt( i ) == 'E' ) ){
            ++i;
            if( i < pendingText.length() && ( pendingText.charAt( i ) == '+' || pendingText.charAt( i ) == '-' ) ){
               ++i;
            }
            if( i < pendingText.length() && java.lang.Character.isDigit( pendingText.charAt( i ) ) ){
               hasExponent = true;
               do{ ++i; }while( i < pendingText.length() && 
                     java.lang.Character.isDigit( pendingText.charAt( i ) ));
            }
         }
         boolean hasDouble = false;
         boolean hasFloat = false;
         if( i < pendingText.length() ){
            if( pendingText.charAt( i ) == 'f' || pendingText.charAt( i ) == 'F' ){
               ++i;
               hasFloat = true;
            }else if( pendingText.charAt( i ) == 'd' || pendingText.charAt( i ) == 'D' ){
               ++i;
               hasDouble = true;
            }
         }
         boolean validNumber = false;
         // An exponent letter with no digits after it leaves hasExponent false, so "12e" is not
         // accepted on that ground.
         if( hasDigits1 && hasDot ) {
            validNumber = true;
         }else if( hasDot && hasDigits2 ) {
            validNumber = true;
         }else if( hasDigits1 && hasExponent ) {
            validNumber = true;
         }else if( hasDigits1 && ( hasFloat || hasDouble ) ) {
            validNumber = true;
         }
         if( !validNumber ){
            return num;
         }
         String id = pendingText.substring( 0, i );
         try{
            if( hasFloat ){
               num = new NumberLiteral( java.lang.Float.parseFloat( id ) );
            }else{
               num = new NumberLiteral( java.lang.Double.parseDouble( id ) );
            }
            pendingText = pendingText.substring( i ).trim();
            return num;
         }catch( java.lang.NumberFormatException nfe ){
            num = null;
         }
         return num;
      }

      /**
       * A quoted literal of length 3 such as 'a' becomes its character code typed char (3), and a
       * backslash form such as '\n' is decoded by parseCharEscape from index 2. Other quoted text
       * falls through to the number parsing below, which rejects it. An l or L suffix makes the
       * literal a long. "0" is handled apart, "0x" selects hex, and a leading 0 selects octal.
       */
      NumberLiteral parseLiteral( String identifier ) throws IDEError {
         if( ( identifier.startsWith( "'" ) ) &&  ( identifier.endsWith( "'" ) ) ){
            switch( identifier.length() ){
            case 0:
            case 1:
            case 2:
               break;
            case 3:
               return new NumberLiteral( identifier.charAt( 1 ), 3 );
            default:
               if( identifier.charAt( 1 ) == '\\' ){
                  return new NumberLiteral( parseCharEscape( identifier, 2 ).ch, 3 );
               }
            }
         }
         String number = identifier;
         int type = 5; // int
         if( identifier.endsWith( "l" ) || identifier.endsWith( "L" ) ){
            number = identifier.substring( 0, identifier.length() - 1 );
            type = 6; // long
         }
         try{
             long value;
             if( number.equals( "0" ) ){
               value = 0;
            }else if( number.startsWith( "0x" ) ){
               value = parseHex( number.substring( 2 ) );
            }else if( number.startsWith( "0" ) ){
               value = parseOctal( number.substring( 1 ) );
            }else{
               value = parseDecimal( number );
               // Decimal int literals are accepted up to 2147483648, one past Integer.MAX_VALUE.
               if( type == 5 && value > 2147483648L ) throw new NumberOverflowException();
            }
            if( type == 5 ){
               // Non-decimal int literals may use all 32 bits and are then narrowed, so 0xFFFFFFFF
               // gives -1, while 0x1FFFFFFFF overflows.
               if( ( value & 0xFFFFFFFF00000000L ) != 0 ){
                  throw new NumberOverflowException();
               }
               value = (int)value;
            }
            return new NumberLiteral( value, type );
         }catch( NumberOverflowException ntbe ){
            if( type == 6 ){
               Util.throwError( "ErrorNumberTooBigForLong", identifier );
            }else{
               Util.throwError( "ErrorNumberTooBigForInteger", identifier );
            }
            return null;
         }
      }

      /**
       * Turns this operand into a static member of ct when one matches. The search order is:
       * static fields of ct, then every static method overload of ct (all are added), then each
       * inner class depth first, and then the superclass. Returns false when nothing up the chain
       * matches.
       */
      boolean findField( DebugClass ct, String identifier ){
         // find static class field
         for( int i = 0; i < ct.getStaticFieldCount(); ++i ){ 
            DebugField f = ct.getStaticField( i);
            if( f.getName().equals( identifier ) ){
               kind = STATIC_FIELD;
               type = debugApi.getType( f );
               member = f;
               return true;
            }
         }
         // find static class method
         boolean found = false;
         for( int i = 0; i < ct.getMethodCount(); ++i ){ 
            DebugMethod m = ct.getMethod( i);
            if( m.getName().equals( identifier ) && ( ( m.getAttributes() & 2 ) != 0 ) ){
               found = true;
               kind = STATIC_METHOD;
               objectRef = 0;
               addMethod( m );
            }
         }
         if( found ){
            return true;
         }
         // search the inner classes
         for( int i = 0; i < ct.getInnerClassCount(); ++i ){
            if( findField( ct.getInnerClass( i), identifier ) )
               return true;
         }
         ct = debugApi.getSuperClass( ct);
         if( ct != null ){
            return findField( ct, identifier );
         }
         return false;
      }

      void resolveAtom() throws IDEError {
         // string constant, number literal or identifier
         String str = getStringConst();
         if( str != null ){
            setString( str );
            return;
         }
         NumberLiteral num = parseNumber();
         if( num != null ){
            rawValue = num.getValue2();
            kind = RVALUE;
            type = debugApi.getBaseType( num.getTypeCode() );
            return;
         }
         String identifier = getIdentifier();
         if( identifier.equals( "true" ) ){
            setBoolean( true );
            return;
         }else if( identifier.equals( "false" ) ){
            setBoolean( false );
            return;
         }else if( identifier.equals( "null" ) ){
            setLong( 0 );
            return;
         }
         // Try @[0x]hex
         try{
            // Parse errors, zero handles and handles the target does not know are all ignored
            // here, and the token moves on to the literal and later readings.
            if( identifier.charAt( 0 ) == '@' ){         // If first char is @
               // Accepts @0x000000000107bea4 or @107bea4  
               int hexStart;
               hexStart = ( identifier.startsWith( "@0x" ) ) ? 3 : 1;
               int ref = (int)java.lang.Long.parseLong( identifier.substring( hexStart ), 16 ); // skip the '@[0x]'
               if( ref != 0 && debugApi.isValidRef( ref ) ){
                  kind = RVALUE;
                  rawValue = ref;
                  type = debugApi.getObjectType( (int)rawValue );
                  return;
               }
            }
         }catch( java.lang.Throwable x ){
         }
         try{
            num = parseLiteral( identifier );
            rawValue = num.getValue2();
            kind = RVALUE;
            // When a non-primitive result is expected, an integer literal is first tried as an
            // object handle. If the target knows an object with that handle, the literal becomes
            // that reference; otherwise it stays a number.
            if( expectedType == null ||
                  expectedType instanceof PrimitiveType ){
               type = debugApi.getBaseType( num.getTypeCode() );
            }else{ // may be a class expecting the address of an object!
               type = debugApi.getObjectType( (int)rawValue );
               if( type != null ){
                  return;
               }
               type = debugApi.getBaseType( num.getTypeCode() );
            }
            return;
         }catch( java.lang.NumberFormatException x ){
         }
         try{
            if( identifier.charAt( 0 ) == '#' ){         // If first char is #
               String macro = identifier.substring( 1 ); // skip the '#'
               if( macro.equals( "thread" ) ){
                  rawValue = debugApi.getThread();
                  kind = RVALUE;
                  type = debugApi.getObjectType( (int)rawValue );
                  return;
               }
            }
         }catch( java.lang.Throwable x ){
         }
         // try local expression
         DebugVariable localThis = null;
         // Locals are resolved at the current instruction pointer. A local with the identifier's
         // name wins over any field.
         // A stop with no frame (a VM without application) has no method and no locals.
         Vector locals = debugApi.getWhere() == null ? new Vector()
               : debugApi.getLocalInfo( debugApi.getWhereMethod(), debugApi.getWhere().getIP() );
         // "this" is remembered while scanning, so that its fields can be searched if no local has
         // the name.
         for( int i = 0; i < locals.size(); ++i ){
            DebugVariable l = (DebugVariable)locals.elementAt( i );
            if( l.getName().equals( identifier ) ){
               kind = LOCAL;
               type = debugApi.getType( l );
               local = l;
               return;
            }else if( l.getName().equals( "this" ) ){
               localThis = l;
            }
         }
         // Ok try the local this
         if( localThis != null ){
            // Searches the instance's actual class chain for a field and then for methods; if
            // neither matches, it follows the this$0 field to the enclosing instance and repeats.
            // This lets code in an inner class name outer fields. The walk stops at a null handle
            // or a non-class object.
            int ref = debugApi.localValue( localThis ).getRef(); 
            loop1:
               while( ref != 0 ){
                  DebugField outerThis = null; // innerclass recursion
                  Object o = debugApi.getObjectType( ref );
                  if( !( o instanceof DebugClass ) ){
                     break loop1;
                  }
                  for( DebugClass ccl = (DebugClass)o; ccl != null; ccl = debugApi.getSuperClass( ccl)){
                     for( int i = 0; i < ccl.getFieldCount(); ++i ){ 
                        DebugField f = ccl.getField( i);
                        if( f.getName().equals( identifier ) ){
                           kind = FIELD;
                           objectRef = ref;
                           type = debugApi.getType( f );
                           member = f;
                           return;
                        }else if( f.getName().equals( "this$0" ) ){
                           outerThis = f;
                        }
                     }
                  }
                  boolean found = false;
                  // Unlike fieldAccess, overloads from the whole superclass chain are collected
                  // here before returning.
                  for( DebugClass ccl = (DebugClass)o; ccl != null; ccl = debugApi.getSuperClass( ccl)){
                     for( int i = 0; i < ccl.getMethodCount(); ++i ){ 
                        DebugMethod m = ccl.getMethod( i);
                        if( m.getName().equals( identifier ) ){
                           found = true;
                           kind = METHOD;
                           objectRef = ref;
                           addMethod( m );
                        }
                     }
                  }
                  if( found ){
                     return;
                  }
                  if( outerThis != null ){
                     ref = debugApi.getObjectField( ref, outerThis ).getRef();
                  }else{
                     ref = 0;
                  }
               }
        }
         // Each import entry is joined directly in front of the name, so entries need a trailing
         // dot, as the package entry added here has.
         Vector imports = new Vector();
         DebugMethod method = debugApi.getWhereMethod();
         if( method != null ){
            DebugClass ct = method.getDeclaringClass();
            if( findField( ct, identifier ) ){
               return;
            }
            String pakkage = ct.getPackageName();
            if( pakkage != null && pakkage.length() != 0 ){
               imports.addElement( pakkage + "." );
            }
         }
         Util.addVector( imports, _fileImports );
         String lastResolveAttempt;
         // Each pass tries the name as a class, first on its own and then with each import in
         // front. A class must be followed by a dot and a static member. Otherwise, if a dot
         // follows, the next part is joined on and the pass repeats: for java.lang.Math.PI, "java"
         // and "java.lang" fail, "java.lang.Math" is found, and PI is looked up by findField. A
         // bare class name with no member ends in ErrorCantResolve.
         while( true ){
            lastResolveAttempt = identifier;
            DebugClass ct = debugApi.findClass( identifier );
            if( ct == null ){
               for( int i = 0; i < imports.size(); ++i ){
                  ct = debugApi.findClass( (String)imports.elementAt( i ) + identifier );
                  if( ct != null ) break;
               }
            }
            if( ct != null && isToken( DOT ) ){
               String name = getIdentifier();
               lastResolveAttempt = identifier + "." + name;
               if( findField( ct, name ) ){
                  return;
               }
               break;
            }
            if( !isToken( DOT ) ) break;
            // the name may be package qualified, so append the next part and retry
            identifier = identifier + ops[DOT] + getIdentifier();
         }
         // lastResolveAttempt holds the longest name tried, including any member part.
         Util.throwError( "ErrorCantResolve", lastResolveAttempt );
      }

      /**
       * Debug text showing kind, location and type; invoke puts it in the ErrorNotAMethod message.
       */
      public String toString() {
         if( suppressDepth != 0 )
               return "";
         String str;
         switch( kind ){
         case RVALUE:
            str = "RVALUE:" + rawValue;
            break;
         case LOCAL:
            str = "LOCAL:" + local.getName();
            break;
         case FIELD:
            str = "FIELD:" + member.getFullName();
            break;
         case ARRAY_ELEMENT:
            str = "ARRAYELEMENT:" + arrayRef + "[" + arrayIndex + "]";
            break;
         case STATIC_FIELD:
            str = "STATIC_FIELD:" + member.getFullName();
            break;
         case METHOD:
            str = "METHOD:" + ((DebugField)methods.elementAt( 0 )).getFullName();
            break;
         case STATIC_METHOD:
            str = "STATIC_METHOD:" + ((DebugField)methods.elementAt( 0 )).getFullName();
            break;
         default:
            str = "BOGUS";
         }
         return str + " " + type;
      }

      Type getType2() {
         return type;
      }

      long getRawValue() {
         return rawValue;
      }
   }

   /**
    * Returns a cost for to = from: 0 for an exact match, small numbers for widening in increasing
    * distance, 1000 for narrowing (allowed but ranked last), and ErrorTypeMismatch when not
    * allowed. invoke adds these costs up to rank overloads. For example, byte to int costs 2 and
    * byte to double costs 5.
    */
   int assignmentCompatible( Type to, Type from, Operand rValue ) throws IDEError {
      // is to=from valid? return the promotion depth (used to rank overloaded methods).
      if( rValue != null && rValue.rawValue == 0 ){
         // Any rvalue whose raw value is 0, which includes the null literal, can go to any array
         // or class type.
         if( to instanceof DerivedType || to instanceof DebugClass ){
            return 0;
         }
      }
      if( to instanceof PrimitiveType && from instanceof PrimitiveType ){
         int toId = to.getTypeId();
         int fromId = from.getTypeId();
         if( toId == fromId ){
            return 0;
         }
         // Boolean (id 1) has no case here, so it matches only itself and any other pairing ends
         // in a mismatch.
         switch( fromId ){
         case 2: // byte
            switch( toId ){
            case 3: // fall through
            case 4:
               return 1;
            case 5:
               return 2;
            case 6:
               return 3;
            case 11:
               return 4;
            case 12:
               return 5;
            }
            break;
         case 3: // fall through
         case 4:
            switch( toId ){
            case 2: // fall through
            case 3: // fall through
            case 4:
               return 1000; // lossy conversion
            case 5:
               return 1;
            case 6:
               return 2;
            case 11:
               return 3;
            case 12:
               return 4;
            }
            break;
         case 5: // int
            switch( toId ){
            case 2: // fall through
            case 3: // fall through
            case 4:
               return 1000;
            case 6:
               return 1;
            case 11:
               return 2;
            case 12:
               return 3;
            }
            break;
         case 6: // long
            switch( toId ){
            case 2: // fall through
            case 3: // fall through
            case 4: // fall through
            case 5:
               return 1000;
            case 11:
               return 1;
            case 12:
               return 2;
            }
            break;
         case 11: // float
            switch( toId ){
            case 2: // fall through
            case 3: // fall through
            case 4: // fall through
            case 5: // fall through
            case 6:
               return 1000;
            case 12:
               return 1;
            }
            break;
         case 12: // double
            switch( toId ){
            case 2: // fall through
            case 3: // fall through
            case 4: // fall through
            case 5: // fall through
            case 6: // fall through
            case 11:
               return 1000;
            }
            break;
         }
      }else if( to instanceof DerivedType && from instanceof DerivedType ){
         DerivedType aTo = (DerivedType)to;
         DerivedType aFrom = (DerivedType)from;
         // Arrays with the same number of dimensions are ranked by their base types. Different
         // dimension counts fall through to the final mismatch.
         if( aTo.getDimensions() == aFrom.getDimensions() ){
            try{
               return assignmentCompatible( debugApi.getBaseType(aTo), debugApi.getBaseType(aFrom), null );
            }catch( IDEError e ){
               Util.throwError( "ErrorTypeMismatch", aTo.getTypeName(), aFrom.getTypeName() );
            }
         }
      }else if( to instanceof DebugClass && from instanceof DebugClass ){
         // Classes are compared by name while walking from's superclass chain, and the cost is the
         // number of steps. Interfaces are not on that chain, so they are never matched this way.
         int distance = 0;
         DebugClass cTo = (DebugClass)to;
         DebugClass cFrom;
         for( cFrom = (DebugClass)from; cFrom != null; cFrom = debugApi.getSuperClass( cFrom) ){
            if( cTo.getClassName().equals( cFrom.getClassName() ) ){
               return distance;
            }
            ++distance;
         }
         cFrom = (DebugClass)from;
         Util.throwError( "ErrorTypeMismatch", cTo.getTypeName(), cFrom.getTypeName() );
      }
      Util.throwError( "ErrorTypeMismatch", to.getTypeName(), from.getTypeName() );
      return Integer.MAX_VALUE;
   }

   /**
    * The top grammar rule; every parenthesised part, index, argument and ?: branch starts again
    * here.
    */
   Operand expression() throws IDEError {
      return assignmentExpression();
   }

   /**
    * Never null after construction. resolveAtom reads it while the constructor is still parsing,
    * so it is assigned before expression() is called.
    */
   Vector _fileImports;

   /**
    * Pairs with ObjectCounter.add in the constructor.
    */
   public void finalize() throws java.lang.Throwable {
      ObjectCounter.remove( this );
      super.finalize();
   }

   /**
    * Constructor
    *
    * @param imports imports used to resolve class names, may be null
    * @param ide the debugger host
    * @param expr expression to evaluate
    * @param expectedType type the result is converted to, may be null
    */
   public DebugExpression( Vector imports, DebugAPIHost ide, String expr, Type expectedType )  throws IDEError {
      try{
         ObjectCounter.add( this );
         if( imports == null ){
            _fileImports = new Vector();
         }else{
            _fileImports = imports;
         }
         host = ide;
         // Must be set before expression() runs, because resolveAtom reads expectedType while
         // parsing literals.
         this.expectedType = expectedType;
         debugApi = host.getBaseDebugAPI();
         pendingText = expr.trim();
         // Text starting as a comment is refused outright, before any parsing.
         if( pendingText.startsWith("//") || pendingText.startsWith("/*")){
            Util.throwError("ErrorExprIsComment");
         }
         Operand lv = expression();
         // Anything left over means the parse stopped early, for example "a b" leaves "b", and
         // that is an error.
         if( pendingText.length() != 0 ){
            Util.throwError("ErrorExpectEndExpr");
         }
         // Keeps only assignable results, so setValue can later write to the same local, field,
         // array element or static.
         if( lv.isLValue2() ) {
            _lValue = lv;
         }
         Operand rv = lv.getRValue();
         // Conversion to the expected type may throw ErrorTypeMismatch. With expected type double,
         // the expression "1" ends up stored as 1.0.
         if( this.expectedType != null ){
            assignmentCompatible(this.expectedType, rv.type, rv);
            rv.convertTo(this.expectedType);
         }
         this.value = new DebugValue(host, rv.getType2(), rv.getRawValue());
         valueType = rv.getType2();
      }catch( java.lang.Throwable th ){
         // Any other throwable is logged and wrapped, so callers only ever see IDEError.
         if( th instanceof IDEError ){ 
            throw (IDEError)th;
         }else{ 
            ide.logError(th);
            IDEError idee = new IDEError( th );
            idee.addMessage( "Internal Error: " );
            throw idee;
         }
      }
   }

   /**
    * Fixed at construction; setValue writes to the target without updating this field.
    */
   private DebugValue value;
   public DebugValue getValue(){
      return value;
   }

   Operand _lValue;

   public boolean isLValue(){
      return _lValue != null;
   }

   /**
    * valueType is the result's type after any conversion to expectedType.
    */
   private Type  expectedType;
   private Type  valueType;

   /**
    * Strings that stringDisplay can render are shown in double quotes, so a String holding hi
    * displays as "hi" with the quotes. Everything else uses DebugValue.toString.
    */
   public String getDisplayValue() {
      if( !( valueType instanceof DebugClass ) ) {
         return value.toString();
      }
      String str = debugApi.stringDisplay( (DebugClass)valueType, value.getRef() );
      if( str == null ){
         return value.toString();
      }else {
         return "\""+str+"\"";
      }
   }

   /**
    * Return the type of the element represented by this DebugValue. If the value of the element
    * is an object, then return the object's most specific type (ie, the most derived class
    * of which the object is an instance)
    * @return the type of the element
    */
   public Type getType() {
      try{
         // Only a non-null reference is looked up again in the target; a null, unknown or
         // primitive answer keeps the declared type, and lookup errors are ignored.
         if( valueType instanceof DebugClass || valueType instanceof DerivedType ){
            int ref = value.getRef();
            if( ref == 0 ) return valueType;
            Type type = debugApi.getObjectType(value.getRef());
            if( type == null ){
               return valueType;
            }else if( type instanceof PrimitiveType ){
               return valueType;
            }else{
               return type;
            }
         }
      }catch( IDEError idee ) {
      }
      return valueType;
   }


   // String constants

   class EscapeResult {

      int index;
      char ch;

      EscapeResult( int x, char c ) {
         index = x;
         ch = c;
      }
   }

   EscapeResult parseCharEscape( String expr, int i ) throws IDEError {
      char ch = expr.charAt( i );
      l1:            switch( ch ){
         case '0': // octal escape
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
            ch -= '0';
            while( i + 1 < expr.length() ){
               char ch2 = expr.charAt( i + 1 );
               switch( ch2 ){
               case '0': // Fall thru
               case '1': // Fall thru
               case '2': // Fall thru
               case '3': // Fall thru
               case '4': // Fall thru
               case '5': // Fall thru
               case '6': // Fall thru
               case '7':
                  ch = (char)( ch * 8 + ( ch2 - '0' ) );
                  i++;
                  break;
               default:
                  break l1;
               }
            }
            break;
         case 'b':
            ch = '\b';
            break;
         case 'f':
            ch = '\f';
            break;
         case 'n':
            ch = '\n';
            break;
         case 'r':
            ch = '\r';
            break;
         case 't':
            ch = '\t';
            break;
         case 'u':
            try{
               ch = (char)Integer.parseInt( expr.substring( i + 1, i + 5 ), 16 );
            }catch( java.lang.Throwable th ){
               Util.throwError( "ErrorBadString" );
            }
            i += 4;
            break;
         }
         return new EscapeResult( i, ch );
   }

   /**
    * Returns null, with pendingText untouched, unless the text starts with a double quote. It
    * decodes escapes up to the closing quote and then consumes through it, so "a\tb" + x yields a,
    * tab, b and leaves + x. A lone quote is shorter than 2 and falls through to the identifier
    * path.
    */
   String getStringConst() throws IDEError {
      StringBuffer sb = new StringBuffer();
      if( pendingText.length() < 2 ) return null;
      if( pendingText.charAt( 0 ) != '\"' ) return null;
      int i;
      for( i = 1; i < pendingText.length(); ++i ){
         char ch = pendingText.charAt( i );
         if( ch == '\"' ){
            break;
         }else if( ch == '\\' ){
            ++i;
            if( i == pendingText.length() ){
               Util.throwError( "ErrorBadString" );
            }
            EscapeResult ce = parseCharEscape( pendingText, i );
            i = ce.index;
            sb.append( ce.ch );
            // After an escape there must still be text left, because a closing quote is still
            // required.
            if( i >= pendingText.length() ){
               Util.throwError( "ErrorBadString" );
            }
         }else{
            sb.append( ch );
         }
      }
      if( i >= pendingText.length() ){ // missing close quote
         Util.throwError( "ErrorBadString" );
      }
      pendingText = pendingText.substring( i + 1 ).trim();
      return sb.toString();
   }

   /**
    * Takes the longest run of letters, digits and @ # " ' \ _ $, so literals, handles and macros
    * come out as one token. A dot ends the run, so a.b splits. An empty run, as in "*3", where an
    * operator stands in place of a value, gives ErrorUnexpectedEndExpr.
    */
   String getIdentifier() throws IDEError {
      int i;
      for( i = 0; i < pendingText.length(); ++i ){
         char ch = pendingText.charAt( i );
         if( ch == '@' || ch == '#' || ch == '"' || ch == '\''
          || ch == '\\' || ch == '_' || ch == '$'
          || Character.isLetterOrDigit( ch )){
            continue;
         }
         break;
      }
      if( i == 0 ){ // unexpected end of string
         Util.throwError( "ErrorUnexpectedEndExpr" );
      }
      String identifier = pendingText.substring( 0, i );
      pendingText = pendingText.substring( i ).trim();
      return identifier;
   }

   // No ++ or -- for me

   private final static int NO_OP = -1;
   /**
    * Each constant is the index of its text in ops, so the constants and the array must stay
    * aligned.
    */
   private final static int BIT_NOT = 0;
   private final static int LOGICAL_OR = 1;
   private final static int OR_ASSIGN = 2;
   private final static int BIT_OR = 3;
   private final static int XOR_ASSIGN = 4;
   private final static int BIT_XOR = 5;
   private final static int LBRACKET = 6;
   private final static int QUESTION = 7;
   private final static int USHR_ASSIGN = 8;
   private final static int USHR = 9;
   private final static int SHR_ASSIGN = 10;
   private final static int SHR = 11;
   private final static int GE = 12;
   private final static int GT = 13;
   private final static int EQ = 14;
   private final static int ASSIGN = 15;
   private final static int LE = 16;
   private final static int SHL_ASSIGN = 17;
   private final static int SHL = 18;
   private final static int LT = 19;
   private final static int DIV_ASSIGN = 20;
   private final static int DIV = 21;
   private final static int DOT = 22;
   private final static int MINUS_ASSIGN = 23;
   private final static int MINUS = 24;
   private final static int PLUS_ASSIGN = 25;
   private final static int PLUS = 26;
   private final static int MUL_ASSIGN = 27;
   private final static int MUL = 28;
   private final static int LPAREN = 29;
   private final static int AND_ASSIGN = 30;
   private final static int LOGICAL_AND = 31;
   private final static int BIT_AND = 32;
   private final static int MOD_ASSIGN = 33;
   private final static int MOD = 34;
   private final static int NE = 35;
   private final static int NOT = 36;
   private final static int COLON = 37;
   private final static int RBRACKET = 38;
   private final static int RPAREN = 39;
   private final static int COMMA = 40;

   // order is important!
   static String[] ops = { "~", "||", "|=", "|", "^=", "^", "[", "?", ">>>=", ">>>", ">>=", ">>", ">=", 
                              ">", "==", "=", "<=", "<<=", "<<", "<", "/=", "/", ".", "-=", "-", "+=", "+", 
                              "*=", "*", "(", "&=", "&&", "&", "%=", "%", "!=", "!", ":", "]", ")", ","};

   /**
    * Parallel arrays: the name at index i casts to the type id at the same index, for example
    * "int" to 5 and "double" to 12.
    */
   static String[] primitiveTypeNames = {"boolean", "byte", "char", "short", "int", "long", "float", "double"};
   static int[] primitiveTypes = {1, 2, 3, 4, 5, 6, 11, 12};

   /**
    * Returns the first entry of ops that pendingText starts with, so longer operators must come
    * before their prefixes. For example, ">>= 2" matches ">>=" rather than ">>" or ">", and "=="
    * matches EQ rather than ASSIGN. Returns -1 on no match, and eats the token only when eat is
    * true.
    */
   int getOp( boolean eat ) {
      for( int i = 0; i < ops.length; ++i ){
         if( pendingText.startsWith( ops[i] ) ){
            if( eat ){
               pendingText = pendingText.substring( ops[i].length() ).trim();
            }
            return i;
         }
      }
      return -1;
   }

   /**
    * Matches a type name only as a whole word, so "(intValue)" is not read as a cast to int,
    * because a letter follows "int".
    */
   int getPrimitiveType() {
      for( int i = 0; i < primitiveTypes.length; ++i ){
         if( pendingText.startsWith( primitiveTypeNames[i] ) ){
            String newExpr = pendingText.substring( primitiveTypeNames[i].length() );
            if( newExpr.length() == 0 || !Character.isLetterOrDigit( newExpr.charAt( 0 ) ) ){
               pendingText = newExpr.trim();
               return primitiveTypes[i];
            }
         }
      }
      return -1;
   }

   /**
    * Looks ahead first and consumes only an assignment operator. Compound forms map to their
    * binary operator (PLUS for +=) and plain = gives ASSIGN. Anything else returns -1 with nothing
    * consumed; "==" is matched as EQ first, so it is never mistaken for an assignment.
    */
   int getAssignmentOp() {
      switch( getOp( false ) ){
      case MUL_ASSIGN:
         getOp( true );
         return MUL;
      case DIV_ASSIGN:
         getOp( true );
         return DIV;
      case MOD_ASSIGN:
         getOp( true );
         return MOD;
      case PLUS_ASSIGN:
         getOp( true );
         return PLUS;
      case MINUS_ASSIGN:
         getOp( true );
         return MINUS;
      case SHL_ASSIGN:
         getOp( true );
         return SHL;
      case SHR_ASSIGN:
         getOp( true );
         return SHR;
      case USHR_ASSIGN:
         getOp( true );
         return USHR;
      case AND_ASSIGN:
         getOp( true );
         return BIT_AND;
      case XOR_ASSIGN:
         getOp( true );
         return BIT_XOR;
      case OR_ASSIGN:
         getOp( true );
         return BIT_OR;
      case ASSIGN:
         getOp( true );
         return ASSIGN;
      }
      return -1;
   }

   /**
    * ">>" and ">>=" are found as shift tokens before ">", so shifts are never taken as GT here.
    */
   int getRelationalOp() {
      switch( getOp( false ) ){
      case GE:
      case GT:
      case LT: // fallthrough
      case LE:
         return getOp( true );
      }
      return -1;
   }

   int getEqualityOp() {
      switch( getOp( false ) ){
      case EQ:
      case NE:
         return getOp( true );
      }
      return -1;
   }

   int getShiftOp() {
      switch( getOp( false ) ){
      case SHL:
      case SHR:
      case USHR:
         return getOp( true );
      }
      return -1;
   }

   int getAdditiveOp() {
      switch( getOp( false ) ){
      case PLUS:
      case MINUS:
         return getOp( true );
      }
      return -1;
   }

   int getMultiplicativeOp() {
      switch( getOp( false ) ){
      case MUL:
      case DIV:
      case MOD:
         return getOp( true );
      }
      return -1;
   }

   /**
    * Consumes the token only when it is the one asked for.
    */
   boolean isToken( int tok ) {
      if( getOp( false ) != tok ) return false;
      getOp( true );
      return true;
   }

   /**
    * Consumes the next operator even when it is the wrong one; the error names the expected text.
    */
   void requireToken( int tok ) throws IDEError {
      if( getOp( true ) != tok ){
         Util.throwError( "ErrorExpecting", ops[tok] );
      }
   }

   // AssignmentExpression ::= ConditionalExpression | Assignment
   // Assignment ::= LeftHandSide AssignmentOperator AssignmentExpression

   Operand assignmentExpression() throws IDEError {
      // Right-associative: the right side is parsed recursively, so a = b = 1 assigns b before a.
      // Only an assignable left side looks for an assignment operator; after an rvalue, a
      // following = stays in pendingText and is reported as ErrorExpectEndExpr. For a += 2,
      // binaryOp computes a + 2, and assignTo then stores the result.
      Operand lhs = conditionalExpression();
      if(!lhs.isLValue2()){
         return lhs;
      }
      int op = getAssignmentOp();
      if( op == -1 ) return lhs;
      Operand rhs = assignmentExpression();
      if( op != ASSIGN ){
         rhs = lhs.binaryOp( op, rhs );
      }
      return lhs.assignTo( rhs );
   }

   Operand conditionalExpression() throws IDEError {
      Operand sel = conditionalOrExpression();
      if( !isToken( QUESTION ) ) return sel;
      // Only the branch chosen by the selector is evaluated. The other branch is parsed, so
      // pendingText moves past it, but with evaluation suppressed.
      boolean selTrue = sel.isTrue();
      Operand lhs;
      if( !selTrue ) ++suppressDepth;
      try{
         // The true branch takes a full expression, while the false branch below takes only a
         // conditionalExpression, following Java's grammar. The finally blocks restore
         // suppressDepth even when parsing throws.
         lhs = expression();
      }finally{
         if( !selTrue ) --suppressDepth;
      }
      requireToken( COLON );
      Operand rhs;
      if( selTrue ) ++suppressDepth;
      try{
         rhs = conditionalExpression();
      }finally{
         if( selTrue ) --suppressDepth;
      }
      return ( selTrue ? lhs : rhs );
   }

   /**
    * A counter rather than a flag, so an operand skipped inside another skipped operand stays
    * suppressed until the outer one ends.
    */
   private int suppressDepth; // > 0 while parsing a short-circuited operand without evaluating it

   Operand conditionalOrExpression() throws IDEError {
      Operand lhs = conditionalAndExpression();
      // Once lhs is true, later operands are parsed under suppression and lhs is kept as it is. A
      // false lhs becomes boolean true only when a later operand is true; otherwise lhs itself,
      // possibly still a location, is the result.
      while( isToken( LOGICAL_OR ) ){
         if( lhs.isTrue() ){ 
            ++suppressDepth;
            try{
               conditionalAndExpression(); 
            }finally{
               --suppressDepth;
            }
         }else if( conditionalAndExpression().isTrue() ){ 
            lhs.setBoolean( true ); 
         }
      }
      return lhs;
   }

   Operand conditionalAndExpression() throws IDEError {
      Operand lhs = inclusiveOrExpression();
      // Mirrors the || case: once lhs is false, later operands are only parsed, and a true lhs
      // becomes boolean false when a later operand is false.
      while( isToken( LOGICAL_AND ) ){
         if( !lhs.isTrue() ){ 
            ++suppressDepth;
            try{
               inclusiveOrExpression();
            }finally{
               --suppressDepth;
            }
         }else if( !inclusiveOrExpression().isTrue() ){ 
            lhs.setBoolean( false ); 
         }
      }
      return lhs;
   }

   /**
    * The chain inclusiveOr, then exclusiveOr, then and, then equality gives & higher precedence
    * than ^, and ^ higher than |, as in Java; each level is left-associative.
    */
   Operand andExpression() throws IDEError {
      Operand lhs = equalityExpression();
      while( isToken( BIT_AND ) ){
         lhs = lhs.binaryOp( BIT_AND, equalityExpression() );
      }
      return lhs;
   }

   Operand exclusiveOrExpression() throws IDEError {
      Operand lhs = andExpression();
      while( isToken( BIT_XOR ) ){
         lhs = lhs.binaryOp( BIT_XOR, andExpression() );
      }
      return lhs;
   }

   Operand inclusiveOrExpression() throws IDEError {
      Operand lhs = exclusiveOrExpression();
      while( isToken( BIT_OR ) ){
         lhs = lhs.binaryOp( BIT_OR, exclusiveOrExpression() );
      }
      return lhs;
   }

   /**
    * compare returns a boolean, so a chain such as 1 < 2 == true first computes the comparison and
    * then compares the two booleans.
    */
   Operand equalityExpression() throws IDEError {
      Operand lhs = relationalExpression();
      while(true){
         int op = getEqualityOp();
         if( op == -1 ) return lhs;
         lhs = lhs.compare( op, relationalExpression() );
      }
   }

   Operand relationalExpression() throws IDEError {
      Operand lhs = shiftExpression();
      while(true){
         int op = getRelationalOp();
         if( op == -1 ) return lhs;
         lhs = lhs.compare( op, shiftExpression() );
      }
   }

   Operand shiftExpression() throws IDEError { // doesn't care about overflow
      Operand lhs = additiveExpression();
      while( true ){
         int op = getShiftOp();
         if( op == -1 ) return lhs;
         lhs = lhs.binaryOp( op, additiveExpression() );
      }
   }

   Operand additiveExpression() throws IDEError {
      Operand lhs = multiplicativeExpression();
      while( true ){
         int op = getAdditiveOp();
         if( op == -1 ) return lhs;
         lhs = lhs.binaryOp( op, multiplicativeExpression() );
      }
   }

   Operand multiplicativeExpression() throws IDEError {
      Operand lhs = unaryExpression();
      while( true ){
         int op = getMultiplicativeOp();
         if( op == -1 ) return lhs;
         lhs = lhs.binaryOp( op, unaryExpression() );
      }
   }

   /**
    * Unary plus is dropped. Minus is applied after its operand is parsed, and because ops has no
    * "--", the text --x is read as -(-x).
    */
   Operand unaryExpression() throws IDEError {
      if( isToken( PLUS ) ){
         return unaryExpression();
      }else if( isToken( MINUS ) ){
         Operand lhs = unaryExpression();
         return lhs.unaryOp( MINUS );
      }else{
         return unaryExpressionNotPlusMinus();
      }
   }

   Operand unaryExpressionNotPlusMinus() throws IDEError {
      if( isToken( BIT_NOT ) ){
         return unaryExpression().unaryOp( BIT_NOT );
      }else if( isToken( NOT ) ){
         return unaryExpression().unaryOp( NOT );
      }
      return postfixExpression();
   }

   Operand postfixExpression() throws IDEError {
      return primary();
   }

   /**
    * "(" followed by a primitive type name is a cast. Otherwise the parenthesised expression is
    * returned straight away, without looking at any [ . or ( that follows it.
    */
   Operand primary() throws IDEError {
      int cast = -1;
      if( isToken( LPAREN ) ){
         cast = getPrimitiveType();
         if( cast == -1 ){
            Operand expr = expression();
            requireToken( RPAREN );
            return expr;
         }
         requireToken( RPAREN );
      }
      Operand expr = new Operand();
      expr.resolveAtom();
      // Postfix parts chain from left to right. In list.get(0).name, ".get" gives a METHOD
      // operand, "(0)" invokes it, and ".name" reads a field of the returned object.
      loop: while(true){
         if( isToken( LBRACKET ) ){
            Operand index = expression();
            expr = expr.subscript( index );
            requireToken( RBRACKET );
         }else if( isToken( DOT ) ){
            String name = getIdentifier();
            expr = expr.fieldAccess( name );
         }else if( isToken( LPAREN ) ){
            Vector argList =  new Vector();
            if( !isToken( RPAREN ) ){
               while(true){
                  argList.addElement( expression() );
                  if( isToken( RPAREN ) ) break;
                  requireToken( COMMA );
               }
            }
            expr = expr.invoke( argList );
         }else{
            break loop;
         }
      }
       // The cast applies to the whole postfix chain, so (int)a.b[2] casts the array element. Only
       // primitive values can be cast, so (int)3.7 gives 3, and a reference raises
       // ErrorCannotConvert.
       if( cast != -1 ){
          expr = expr.getRValue();
          switch( expr.getType2().getTypeId() ){
          case 1: // Fallthrough
          case 2: // Fallthrough
          case 3: // Fallthrough
          case 4: // Fallthrough
          case 5: // Fallthrough
          case 6: // Fallthrough
          case 11: // Fallthrough
          case 12:
             expr.convertToPrimitive( cast );
             break;
          default:
            // cast holds a type id, so look up its name
            String castName = null;
            for( int i = 0; i < primitiveTypes.length; ++i ){
               if( primitiveTypes[i] == cast ) castName = primitiveTypeNames[i];
            }
            Util.throwError( "ErrorCannotConvert", expr.getType2().getTypeName(), castName );
            break;
          }
       }
      return expr;
   }
}
