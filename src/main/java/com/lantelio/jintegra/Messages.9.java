package com.lantelio.jintegra;

class Messages
{
    static Class stringClass;

   public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = xorDecode("");

   public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = xorDecode("");

   public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = xorDecode("");

   public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = xorDecode("");

   public static String INITIALIZE_FAILED = xorDecode("");

   public static String INITIALIZING_AUTH_EXCEPTION = xorDecode("");

   public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = xorDecode("");

   public static String INTERFACE_DESC_EXCEPTION = xorDecode("");

   public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = xorDecode("");

   public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = xorDecode("");

   public static String INTERFACE_DESC_INTERNAL_ERROR = xorDecode("");

   public static String INTERFACE_IS_NULL = xorDecode("");

   public static String INTERFACE_NOT_SUPPORTED = xorDecode("");

   public static String INTERNAL_ERROR_ON = xorDecode("");

   public static String INTERNAL_VERSION = xorDecode("");

   public static String INVALID_LICENSE = xorDecode("");

   public static String INVALID_NAME = xorDecode("");

   public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = xorDecode("");

   public static String INVALID_USE_OF_NULL_AUTH = xorDecode("");

   public static String INVOKE = xorDecode("");

   public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = xorDecode("");

   public static String IO_EXCEPTION_READING_FROM_SOCKET = xorDecode("");

   public static String IS = xorDecode("");

   public static String JAVA_CLASS_NOT_SPECIFIED = xorDecode("");

   public static String KEY_CANNOT_BE_SPECIFIED = xorDecode("");

   public static String LICENSE = xorDecode("");

   public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = xorDecode("");

   public static String MARSHALLER_CANNOT_GET_FIELD = xorDecode("");

   public static String MARSHALLER_CANNOT_SET_FIELD = xorDecode("");

   public static String MARSHALLER_CANNOT_SET_VALUE = xorDecode("");

   public static String METHOD_CANNOT_USE_IN_DCOM_MODE = xorDecode("");

   public static String MISMATCH_GETTING_VT = xorDecode("");

   public static String MISMATCH_GETTING_VT_VARIANT = xorDecode("");

   public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = xorDecode("");

   public static String NATIVE_OBJECT_REF_VIA_IID = xorDecode("");

   public static String NBT_SESSION_REQUEST_FAILED = xorDecode("");

   public static String NEGOTIATE_REQUEST_FAILED = xorDecode("");

   public static String NO_AUTHENTICATION = xorDecode("");

   public static String NON_DISPATCH_METHOD_INVOKED = xorDecode("");

   public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = xorDecode("");

   public static String NO_QI_RESULT = xorDecode("");

   public static String NO_QI_RESULTS_IN_RESPONSE = xorDecode("");

   public static String NO_SUCH_METHOD = xorDecode("");

   public static String NO_SUCH_PROPERTY = xorDecode("");

   public static String NOT_ENOUGH_DATA_IN_PDU = xorDecode("");

   public static String OBJECT_EXPORTER_IPID_IS = xorDecode("");

   public static String OBJECT_IS_NOT_REMOTE_OBJECT = xorDecode("");

   public static String OBJECT_NOT_FOUND = xorDecode("");

   public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = xorDecode("");

   public static String OBJ_REF_MEOW_NOT_FOUND = xorDecode("");

   public static String OBJREF_SIG_NOT_FOUND = xorDecode("");

   public static String PARAMETER_IS_NULL = xorDecode("");

   public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = xorDecode("");

   public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = xorDecode("");

   public static String PARAMETER_NOT_A_NUMBER = xorDecode("");

   public static String PARAMETER_SHOULD_NOT_BE_NULL = xorDecode("");

   public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = xorDecode("");

   public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = xorDecode("");

   public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = xorDecode("");

   public static String PDU_HEADER_LARGER_THAN_BODY = xorDecode("");

   public static String PING_CHECKER_HAS_DIED = xorDecode("");

   public static String PRODUCT_NAME = xorDecode("");

   public static String PRODUCT_VERSION_IS = xorDecode("");

   public static String PROXY_NOT_FOUND_OR_NOT_CREATED = xorDecode("");

   public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = xorDecode("");

   public static String RECEIVED_A_REQUEST_WITH_NO_IPID = xorDecode("");

   public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = xorDecode("");

   public static String RECEIVED_ON = xorDecode("");

   public static String REDUCED_LOGGING = xorDecode("");

   public static String RELEASER_GOT_EXCEPTION = xorDecode("");

   public static String REM_OBJECT_EXPORTER_TO_STRING = xorDecode("");

   public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = xorDecode("");

   public static String REM_OXID_RESOLVER_TO_STRING = xorDecode("");

}
