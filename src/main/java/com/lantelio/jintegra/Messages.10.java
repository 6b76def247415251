package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * System resource strings
 */
class Messages {
    static public String INTERNAL_ERROR_TRANSLATING = xorDecode("");
    static public String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = xorDecode("");
    static public String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = xorDecode("");
    static public String REQUEST_RECEIVED_ON_UNKNOWN_SET = xorDecode("");
    static public String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = xorDecode("");
    static public String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = xorDecode("");
    static public String RESPONSE_LENGTH_WAS_NOT_ONE = xorDecode("");
    static public String RESPONSE_STATUS_NOT_OK = xorDecode("");
    static public String RPC_BIND_ERROR = xorDecode("");
    static public String RPC_BIND_PROTOCOL_ERROR = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_SEND_FAILED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = xorDecode("");
    static public String RPC_EXPECTED_BIND_BUT_GOT = xorDecode("");
    static public String RPC_FAULT_RECEIVED = xorDecode("");
    static public String RPC_PROTOCOL_ERROR = xorDecode("");
    static public String SANITY_CHECK_ON_AUTH_TYPE_FAILED = xorDecode("");
    static public String SECURITY_EXCEPTION_OPENING_SOCKET = xorDecode("");
    static public String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = xorDecode("");
    static public String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = xorDecode("");
    static public String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = xorDecode("");
    static public String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = xorDecode("");
    static public String STRUCTURE_NULL_ON_SECOND_PASS = xorDecode("");
    static public String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = xorDecode("");
    static public String TERMINATING_WITH_EXCEPTION = xorDecode("");
    static public String THREW_NULL_POINTER_EXCEPTION = xorDecode("");
    static public String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = xorDecode("");
    static public String TKIND_NOT_SUPPORTED = xorDecode("");
    static public String TOO_MANY_DIMENSIONS = xorDecode("");
    static public String TOO_MANY_SECURITY_BINDINGS = xorDecode("");
    static public String TOO_MANY_STRING_BINDINGS = xorDecode("");
    static public String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = xorDecode("");
    static public String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = xorDecode("");
    static public String UNABLE_TO_CREATE_LOG_FILE = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_PURE_AUTH = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_RPC_CONNECTION = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = xorDecode("");
    static public String UNABLE_TO_RECEIVE_CALLS = xorDecode("");
    static public String UNADVISE_ON_AND_GAVE_ERROR = xorDecode("");
    static public String UNCLAIMED_POINTER_IDS = xorDecode("");
    static public String UNEXPECTED = xorDecode("");
    static public String UNEXPECTED_ERROR_AT_STAGE = xorDecode("");
    static public String UNEXPECTED_ERROR_INVOKING = xorDecode("");
    static public String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = xorDecode("");
    static public String UNEXPECTED_INVOKING = xorDecode("");
    static public String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = xorDecode("");
    static public String UNEXPECTED_USING = xorDecode("");
    static public String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = xorDecode("");
    static public String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = xorDecode("");
    static public String UNIMPLEMENTED = xorDecode("");
    static public String UNIMPLEMENTED_INVOCATION = xorDecode("");
    static public String UNKNOWN_ALIGNMENT_FOR = xorDecode("");
    static public String UNKNOWN_COM_INTERFACE = xorDecode("");
    static public String UNKNOWN_STRUCT_CLASS = xorDecode("");
    static public String UNKNOWN_STRUCT_UUID = xorDecode("");
    static public String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = xorDecode("");
    static public String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = xorDecode("");
    static public String VARIANT_NOT_SUPPORTED = xorDecode("");
    static public String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = xorDecode("");
    static public String WRAPPER_AROUND = xorDecode("");
    static public String EXECUTOR_UNEXPECTED_ERROR = xorDecode("");


    static Class resourceClass;
    static Class translatorImpl;

    // Translator looked up through the service manager
    static private Translate translator = (Translate)Manager.get(resourceClass==null?(resourceClass = loadClass(xorDecode(""))):resourceClass, translatorImpl==null?(translatorImpl = loadClass(xorDecode(""))):translatorImpl);

    // Initialize the class by translating the messages
    static {
        if (translator != null) {
            try {
                Class cls = resourceClass==null?(resourceClass = loadClass(xorDecode(""))):resourceClass;
                Field[] fields = cls.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    Object fieldValue = fields[i].get(null);
                    if (fieldValue instanceof String) {
                        String value = (String)fieldValue;
                        String newValue = translator.textOf(name, value);
                        fields[i].set(null, newValue);
                    }
                }
            }
            catch(Exception e) {
                throw new RuntimeException(INTERNAL_ERROR_TRANSLATING+e);
            }
        }
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object argument) {
        try {
            return MessageFormat.format( text, new Object[] {argument} );
        }
        catch (Exception e) {
            String s = new String("");
            return MessageFormat.format( text, new Object[] {s} );
        }
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, boolean argument) {
        return MessageFormat.format( text, new Object[] {new Boolean(argument)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, int argument) {
        return MessageFormat.format( text, new Object[] {new Integer(argument)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, int a1, int a2) {
        return MessageFormat.format( text, new Object[] {new Integer(a1), new Integer(a2)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object a1, Object a2) {
        return MessageFormat.format( text, new Object[] {a1, a2} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object[] arguments) {
        return MessageFormat.format( text, arguments );
    }

    static Class loadClass(java.lang.String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }

    }

    private static String xorDecode(String input) {
        String result = null;
        char[] charArray = input.toCharArray();
        int size = charArray.length;
        for(int i = 0; i < size; i++) {
            int valForChar;
            int iMod5 = i % 5;

            if(iMod5 == 0) valForChar = 38;
            else if(iMod5 == 1) valForChar = 17;
            else if(iMod5 == 2) valForChar = 48;
            else if(iMod5 == 3) valForChar = 99;
            else valForChar = 35;

            int thisChar = charArray[i];
            int decodedChar = valForChar ^ thisChar;
            charArray[i] = (char) decodedChar;
        }
        result = new String(charArray);
        return result;
    }
}
