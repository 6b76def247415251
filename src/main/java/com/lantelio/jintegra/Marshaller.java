package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Marshals and unmarshals the parameters of a COM call.
 */
public class Marshaller {
	MemberDesc memberDesc;
	Uuid uuid;
	int versionMajor = 0;
	int versionMinor = 0;
	Object[] args;
	boolean firstPass;
	static volatile int sequence;
	Vector pendingIds = new Vector();
	PacketReader reader;
	
	Marshaller(Uuid iid, int memberIndex, Object[] args) throws IOException, AutomationException {
		memberDesc = InterfaceDesc.getMemberDesc(iid, memberIndex);
		Log.log(Log.LEVEL_DEBUG, decodeString("") + memberDesc);
		this.args = args;
	}
	
	Marshaller(MemberDesc memberDesc) throws IOException, AutomationException {
		this.memberDesc = memberDesc;
		Log.log(Log.LEVEL_DEBUG, decodeString("") + memberDesc);
	}
	
	void setUuid(Uuid uuid) {
		this.uuid = uuid;
	}
	
	String getName() {
		return memberDesc.name;
	}
	
	void setVersion(int major, int minor) {
		versionMajor = major;
		versionMinor = minor;
	}
	
	Marshaller(PacketReader reader) {
		this.reader = reader;
	}
	
	Object[] unmarshalArgs(PacketReader reader) throws IOException {
		Object[] oldArgs = args;
		args = new Object[memberDesc.params.length - 1];
		for(int i = 0; oldArgs != null && i < oldArgs.length && i < args.length; ++i)
			args[i] = oldArgs[i];
		
		this.reader = reader;
		Class[] paramTypes = memberDesc.paramTypes;
		
		if(memberDesc.method != null) {
			paramTypes = memberDesc.method.getParameterTypes();
		}
		
		for(int i = 0; i < args.length; ++i) {
			// an out-only param gets an array to hold the result
			if(!memberDesc.params[i].isIn()) {
				args[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
				continue;
			}
			Object value = unmarshalParam(memberDesc.name, memberDesc.params[i]);
			Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + value);
			
			if(!memberDesc.params[i].isIgnored()) {
				if(memberDesc.params[i].isOut()) {
					args[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
					Array.set(args[i], 0, value);
				}
				else {
					args[i] = value;
				}
			}
		}
		
		if(!pendingIds.isEmpty()) {
			throw new RuntimeException(Messages.UNCLAIMED_POINTER_IDS);
		}
		return args;
	}
	
	void marshalArgs(NDROutputStream writer, Object ret) throws IOException {
		writer.setOffset(8);
		for(int i = 0; i < args.length; ++i) {
			if(!memberDesc.params[i].isOut())
				continue;
			Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + Array.get(args[i], 0));
			marshalParam(memberDesc.name, memberDesc.params[i], args[i], writer);
		}
		// assume last param is always the return param
		int returnIndex = memberDesc.params.length - 1;
		if(returnIndex >= 0 && memberDesc.params[returnIndex].isRetval() && memberDesc.params[returnIndex].vt != 24) {
			Log.log(Log.LEVEL_DEBUG, decodeString("") + ret);
			marshalParam(memberDesc.name, memberDesc.params[returnIndex], new Object[]{ret}, writer);
		}
	}
	
	NDROutputStream buildRequest() throws IOException {
		NDROutputStream writer = new NDROutputStream(true, null);
		
		if(versionMajor == 0)
			throw new RuntimeException(Messages.COM_VERSION_NOT_INITIALIZED);
		
		writer.setOffset(40);
		writer.setByteOrder(true);
		writer.beginSection(memberDesc.name + decodeString(""));
		writer.beginSection(decodeString(""));
		writer.beginSection(decodeString(""));
		writer.writeWord(versionMajor, decodeString(""), decodeString(""));
		writer.writeWord(versionMinor, decodeString(""), decodeString(""));
		writer.endSection();
		writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
		writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
		writer.writeUuid(uuid, decodeString(""));
		writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
		writer.endSection();
		
		for(int i = 0; i < memberDesc.params.length; ++i) {
			if(memberDesc.params[i].isIn())
				marshalParam(memberDesc.name, memberDesc.params[i], args[i], writer);
		}
		return writer;
	}
	
	private void marshalParam(String outerName, Param param, Object obj, NDROutputStream writer) throws IOException {
		Log.log(Log.LEVEL_DEBUG, decodeString("") + param.name);
		firstPass = true;
		// strip VT_BYREF
		int vt = param.vt & ~Variant.VT_BYREF;
		
		// out params arrive in a holder array
		if(param.isOut()) {
			Log.log(Log.LEVEL_DEBUG, decodeString("") + param.name);
			obj = Array.get(obj, 0);
		}
		
		if(param.isArray() && param.fixedArrayDimensions == null) {
			Variant v = new Variant(param.name, vt | Variant.VT_ARRAY, obj);
			v.marshal(writer, param.name);
			return;
		}
		
		if(param.isArray()) {
			writer.writePadding(alignmentOf(param));
			for(int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				marshalValue(param, Array.get(obj, i), outerName + decodeString("") + param.name + ""
				        + i + "", writer);
			}
			firstPass = false;
			for(int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				marshalValue(param, Array.get(obj, i), outerName + decodeString("") + param.name + ""
				        + i + "", writer);
			}
			return;
		}
		
		if(param.arraySizeParamIndex != -1) {
			int size;
			if(memberDesc.params[param.arraySizeParamIndex].isOut()) {
				size = ((Number) Array.get(args[param.arraySizeParamIndex], 0)).intValue();
			}
			else {
				size = ((Number) args[param.arraySizeParamIndex]).intValue();
			}
			writer.writeUnsignedInt(size, decodeString(""), decodeString(""));
			writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
			writer.writeUnsignedInt(size, decodeString(""), decodeString(""));
			
			// a single value passed where an array is expected
			if(size == 1 && !obj.getClass().isArray()) {
				marshalValue(param, obj, outerName + decodeString("") + param.name, writer);
				firstPass = false;
				marshalValue(param, obj, outerName + decodeString("") + param.name, writer);
				return;
			}
			
			for(int i = 0; i < size; ++i)
				marshalValue(param, Array.get(obj, i), outerName + decodeString("") + param.name + ""
				        + i + "", writer);
			firstPass = false;
			for(int i = 0; i < size; ++i)
				marshalValue(param, Array.get(obj, i), outerName + decodeString("") + param.name + ""
				        + i + "", writer);
			return;
		}
		
		marshalValue(param, obj, outerName + decodeString("") + param.name, writer);
		firstPass = false;
		marshalValue(param, obj, outerName + decodeString("") + param.name, writer);
	}
	
	private Object unmarshalParam(String outerName, Param param) throws IOException {
		
		firstPass = true;
		int vt = param.vt & ~Variant.VT_BYREF;
		
		if(param.isArray()) {
			if(param.fixedArrayDimensions == null) {
				int ptr = reader.readInt(param.name + decodeString(""), decodeString(""));
				Log.log(Log.LEVEL_DEBUG, decodeString("") + ptr + decodeString("") + param.name);
				if(ptr == 0)
					return null;
				return new Variant(param.name).readArray(reader, param.vt);
			}
			
			if(param.fixedArrayDimensions.length != 1) {
				throw new RuntimeException(Messages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
			}
			
			Object array =
			        Array.newInstance(param.field.getType().getComponentType(),
			                param.fixedArrayDimensions[0]);
			reader.skipPadding(alignmentOf(param));
			for(int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				Object value = readNamedValue(param, null, param.name + "" + i + "");
				if(value != null)
					Array.set(array, i, value);
			}
			firstPass = false;
			for(int i = 0; i < param.fixedArrayDimensions[0]; ++i) {
				Object elem = Array.get(array, i);
				Object result = readNamedValue(param, elem, param.name + "" + i + "");
				if(result != null)
					Array.set(array, i, result);
			}
			return array;
		}
		
		if(param.arraySizeParamIndex != -1) {
			reader.readUnsignedInt(decodeString(""), decodeString(""));
			reader.readUnsignedInt(decodeString(""), decodeString(""));
			long size = reader.readUnsignedInt(decodeString(""), decodeString(""));
			Object array;
			int i;
			
			if(size < 0 || size > Integer.MAX_VALUE) {
				throw new IOException("Invalid array size: " + size);
			}
			
			firstPass = true;
			// elements are collected as they are read, so the array never exceeds the data received
			Vector elements = new Vector();
			for(i = 0; i < size; ++i)
				elements.addElement(readNamedValue(param, null, param.name + "" + i + ""));
			array = Array.newInstance(param.assocClass == null ? Variant.componentOf(vt) : param.assocClass, elements.size());
			for(i = 0; i < elements.size(); ++i)
				Array.set(array, i, elements.elementAt(i));
			firstPass = false;
			for(i = 0; i < size; ++i)
				Array.set(array, i, readNamedValue(param, Array.get(array, i), param.name + "" + i
				        + ""));
			
			return array;
		}
		
		Object value;
		value = readNamedValue(param, null, param.name);
		firstPass = false;
		value = readNamedValue(param, value, param.name);
		return value;
	}
	
	private void marshalValue(Param param, Object obj, String name, NDROutputStream writer) throws IOException {
		int vt = param.vt & ~Variant.VT_BYREF;
		Uuid iid = param.assocUuid;
		
		if(firstPass) {
			Number n = obj instanceof Number ? (Number) obj : null;
			if(n == null)
				n = obj instanceof Character ? (Number) (Short) (short) ((Character) obj).charValue()
				        : new Long(0);
			
			switch(vt) {
			case 2:
			case 18:
				writer.writeShort(n.shortValue(), name, decodeString(""));
				break;
			
			case 3:
			case 19:
			case 22:
			case 23:
			case 24:
				writer.writeInt(n.intValue(), name, decodeString(""));
				break;
			
			case 4:
				writer.writeFloat(n.floatValue(), name, decodeString(""));
				break;
			
			case 5:
				writer.writeDouble(n.doubleValue(), name, decodeString(""));
				break;
			
			case 6:
			case 20:
			case 21:
				writer.writeAlignedInt64(n.longValue(), name, decodeString(""));
				break;
			
			case 7:
				writer.writeDate((Date) obj, name);
				break;
			
			case 8:
			case 12:
				writer.writePadding(4);
				writer.writeString(Variant.USER_MARSHAL_MARKER, decodeString(""));
				break;
			
			case 9:
			case 13:
				writer.writePadding(4);
				writer.writeUnsignedInt(obj == null ? 0L : writer.nextSequence(), decodeString(""),
				        decodeString(""));
				break;
			
			case 10:
			case 25:
				writer.writeUnsignedInt(n.longValue(), name, decodeString(""));
				break;
			
			case 11:
				if(obj == null) {
					writer.writeShort(0, name, decodeString(""));
					break;
				}
				writer.writeShort(((Boolean) obj).booleanValue() ? -1 : 0, name, decodeString(""));
				break;
			
			case 14:
				writer.writeDecimal((BigDecimal) obj, name);
				break;
			
			case 16:
			case 17:
				writer.writeByte(n.byteValue(), name, decodeString(""));
				break;
			
			case 29:
				// a record is written inline, anything else as a pointer
				if(param.assocKind == 1) {
					marshalStruct(obj, writer);
					break;
				}
				writer.writePadding(4);
				writer.writeUnsignedInt(obj == null ? 0L : writer.nextSequence(), decodeString(""),
				        decodeString(""));
				break;
			
			case 30:
			{
				String str = (String) obj;
				if(str == null)
					str = "";
				if(str.length() == 0 || str.charAt(str.length() - 1) != '\0')
					str = str + "";
				writer.writeUnsignedInt(str.length(), decodeString(""), decodeString(""));
				writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
				writer.writeUnsignedInt(str.length(), decodeString(""), decodeString(""));
				writer.writeString(str, name);
				break;
			}
			
			case 31:
			{
				String str = (String) obj;
				if(str == null)
					str = "";
				if(str.length() == 0 || str.charAt(str.length() - 1) != '\0')
					str = str + "";
				writer.writeUnsignedInt(str.length(), decodeString(""), decodeString(""));
				writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
				writer.writeUnsignedInt(str.length(), decodeString(""), decodeString(""));
				writer.writeWideString(str, name);
				break;
			}
			
			case 36:
				marshalStruct(obj, writer);
				break;
			
			default:
				throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name,
				        Integer.toString(vt)));
			}
			return;
		}
		
		switch(vt) {
		case 8:
			writer.writeBstring((String) obj, name);
			break;
		
		case 9:
			if(obj == null)
				break;
			if(iid == null)
				iid = InterfaceIds.IID_IDISPATCH;
			OxidTable.getObjRef(obj, iid, null).marshal(writer, iid, false);
			break;
		
		case 12:
			Variant v;
			if(obj instanceof Variant) {
				v = (Variant) obj;
				if(v.vt == Variant.VT_ERROR && v.returnValue == 2147614724L)
					v = new Variant(name, Variant.VT_ERROR, 2147614724L);
				else
					v = new Variant(name, Variant.VT_VARIANT, obj);
			}
			else {
				if(obj == null)
					v = new Variant(name, Variant.VT_ERROR, 2147614724L);
				else
					v = new Variant(name, Variant.VT_VARIANT, obj);
			}
			writer.writePadding(8);
			v.writeVariant(writer);
			break;
		
		case 13:
			if(obj == null)
				break;
			if(iid == null)
				iid = InterfaceIds.IID_IUNKNOWN;
			OxidTable.getObjRef(obj, iid, null).marshal(writer, iid, false);
			break;
		
		case 29:
			if(param.assocKind == 1) {
				marshalStruct(obj, writer);
				break;
			}
			if(obj != null)
				OxidTable.getObjRef(obj, iid, null).marshal(writer, iid, false);
			break;
		
		case 36:
			marshalStruct(obj, writer);
			break;
		
		default:
			break;
		}
	}
	
	void marshalStruct(Object obj, NDROutputStream writer) throws IOException {
		StructDesc structDesc = StructDesc.getStructDesc(obj.getClass());
		Param[] fields = structDesc.fields;
		if(fields == null) {
			throw new RuntimeException(Messages.translate(Messages.DO_NOT_KNOW_HOW_TO_MARSHAL,
			        structDesc));
		}
		if(firstPass) {
			writer.writePadding(structDesc.getAlignment());
		}
		
		writer.beginSection(decodeString("") + structDesc.targetClass);
		for(int i = 0; i < fields.length; ++i) {
			Log.log(Log.LEVEL_DEBUG, decodeString("") + fields[i]);
			Object fieldValue;
			try {
				fieldValue = fields[i].field.get(obj);
			}
			catch(IllegalAccessException e) {
				Log.logError(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
				throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD,
				        e, fields[i].field));
			}
			
			int vt = fields[i].vt & ~Variant.VT_BYREF;
			if(fields[i].isArray()) {
				if(fields[i].fixedArrayDimensions != null) {
					if(firstPass) {
						writer.writePadding(alignmentOf(fields[i]));
						for(int j = 0; j < fields[i].fixedArrayDimensions[0]; ++j) {
							marshalValue(fields[i], Array.get(fieldValue, j), fields[i].name, writer);
						}
					}
					else {
						for(int j = 0; j < fields[i].fixedArrayDimensions[0]; ++j) {
							marshalValue(fields[i], Array.get(fieldValue, j), fields[i].name + "" + j
							        + "", writer);
						}
					}
					continue;
				}
				if(firstPass) {
					writer.writePadding(4);
					writer.writeString(Variant.USER_MARSHAL_MARKER, decodeString(""));
					continue;
				}
				Variant v = new Variant(fields[i].name, vt | Variant.VT_ARRAY, fieldValue);
				NDROutputStream wr = writer.copyStream();
				v.marshalBody(wr, fields[i].name);
				writer.writePadding(4);
				byte[] buf = wr.getBuffer();
				writer.writeBytes(buf, 0, buf.length, decodeString(""));
			}
			else {
				marshalValue(fields[i], fieldValue, fields[i].name, writer);
			}
		}
		writer.endSection();
	}
	
	void readOutParams(PacketReader reader) throws IOException {
		this.reader = reader;
		
		for(int i = 0; i < memberDesc.params.length; ++i) {
			if(memberDesc.params[i].isOut()) {
				Object value = unmarshalParam(memberDesc.name, memberDesc.params[i]);
				Log.log(Log.LEVEL_DEBUG, decodeString("") + i + decodeString("") + memberDesc.params[i].name + decodeString("") + value);
				try {
					if(args[i] == null) {
						args[i] = new Object[]{null};
					}
					Array.set(args[i], 0, value);
				}
				catch(IllegalArgumentException exc) {
					if(args[i].getClass() == (enumerationHolderClass == null ? (enumerationHolderClass = loadClass(decodeString(""))) : enumerationHolderClass)) {
						Array.set(args[i], 0, new VariantEnumeration(value));
					}
					else {
						Class compType = args[i].getClass().getComponentType();
						if(!compType.isArray() || !value.getClass().isArray()) {
							throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_VALUE,
							        new Object[]{value, args[i], memberDesc.params[i]}));
						}
						try {
							Array.set(args[i], 0, Variant.coerceArray(value, compType.getComponentType()));
						}
						catch(Throwable e) {
							throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_VALUE,
							        new Object[]{value, args[i], memberDesc.params[i]}));
						}
					}
				}
			}
		}
		if(!pendingIds.isEmpty()) {
			throw new RuntimeException(Messages.translate(Messages.UNCLAIMED_POINTER_IDS, pendingIds));
		}
	}
	
	Marshaller() {
	}
	
	Object unmarshalStruct(Class clazz, Object obj) throws IOException {
		StructDesc structDesc = StructDesc.getStructDesc(clazz);
		Param[] fields = structDesc.fields;
		if(fields == null) {
			throw new RuntimeException(Messages.translate(Messages.DO_NOT_KNOW_HOW_TO_MARSHAL, clazz));
		}
		
		if(firstPass)
			reader.skipPadding(structDesc.getAlignment());
		
		reader.beginSection(decodeString("") + structDesc.targetClass + decodeString("") + firstPass);
		
		if(obj == null) {
			if(!firstPass)
				throw new RuntimeException(Messages.STRUCTURE_NULL_ON_SECOND_PASS);
			try {
				obj = clazz.newInstance();
			}
			catch(InstantiationException e) {
				Log.logError(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, clazz));
				throw new RuntimeException(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e,
				        clazz));
			}
			catch(IllegalAccessException e) {
				Log.logError(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, clazz));
				throw new RuntimeException(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e,
				        clazz));
			}
		}
		
		for(int i = 0; i < fields.length; ++i) {
			Log.log(Log.LEVEL_DEBUG, decodeString("") + fields[i]);
			Object value = null;
			if(fields[i].isArray()) {
				if(fields[i].fixedArrayDimensions != null) {
					if(fields[i].fixedArrayDimensions.length != 1) {
						throw new RuntimeException(Messages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
					}
					
					if(firstPass) {
						// only create array during the first pass
						Log.log(Log.LEVEL_DEBUG, decodeString("") + fields[i].field);
						value =
						        Array.newInstance(fields[i].field.getType().getComponentType(),
						                fields[i].fixedArrayDimensions[0]);
					}
					else {
						Log.log(Log.LEVEL_DEBUG, decodeString("") + fields[i].field);
						try {
							value = fields[i].field.get(obj);
							if(value == null) {
								Log.logError(Messages.translate(Messages.INTERNAL_ERROR_ON, obj));
							}
						}
						catch(IllegalAccessException e) {
							Log.logError(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e,
							        fields[i].field));
							throw new RuntimeException(Messages.translate(
							        Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
						}
					}
					if(firstPass)
						reader.skipPadding(alignmentOf(fields[i]));
					for(int j = 0; j < fields[i].fixedArrayDimensions[0]; ++j) {
						Object elementValue = null;
						if(!firstPass)
							elementValue = Array.get(value, j);
						elementValue =
						        readNamedValue(fields[i], elementValue, fields[i].name + "" + j + "");
						if(elementValue != null)
							Array.set(value, j, elementValue);
					}
				}
				else {
					if(firstPass) {
						int ptr =
						        reader.readInt(fields[i].name + decodeString(""), decodeString(""));
						Log.log(Log.LEVEL_DEBUG, decodeString("") + ptr + decodeString("") + fields[i].name);
						pendingIds.addElement(new Integer(ptr));
					}
					else {
						int ptr = ((Integer) pendingIds.firstElement()).intValue();
						pendingIds.removeElementAt(0);
						Log.log(Log.LEVEL_DEBUG, decodeString("") + ptr + decodeString("") + fields[i].name);
						if(ptr != 0)
							value = new Variant(fields[i].name).readArray(reader, fields[i].vt);
					}
				}
			}
			else {
				if(!firstPass) {
					try {
						value = fields[i].field.get(obj);
					}
					catch(IllegalAccessException e) {
						Log.logError(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e,
						        fields[i].field));
						throw new RuntimeException(Messages.translate(
						        Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
					}
				}
				value = readValue(fields[i], value);
			}
			if(value != null) {
				try {
					Log.log(Log.LEVEL_DEBUG, decodeString("") + fields[i].name + decodeString("") + value);
					fields[i].field.set(obj, value);
				}
				catch(IllegalAccessException e) {
					Log.logError(Messages.translate(Messages.MARSHALLER_CANNOT_SET_FIELD, e,
					        fields[i].field));
					throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_FIELD,
					        e, fields[i].field));
				}
			}
		}
		reader.endSection();
		return obj;
	}
	
	private Object readValue(Param param, Object obj) throws IOException {
		return readNamedValue(param, obj, param.name);
	}
	
	private Object readNamedValue(Param param, Object obj, String name) throws IOException {
		int vt = param.vt & ~Variant.VT_BYREF;
		
		if(firstPass) {
			switch(vt) {
			case 2:
			case 18:
				return new Short(reader.readShort(decodeString(""), name));
			
			case 3:
			case 19:
			case 22:
			case 23:
				return new Integer(reader.readInt(decodeString(""), name));
			
			case 4:
				return new Float(reader.readFloat(decodeString(""), name));
			
			case 5:
				return new Double(reader.readDouble(decodeString(""), name));
			
			case 6:
			case 20:
			case 21:
				return new Long(reader.readAlignedInt64(decodeString(""), name));
			
			case 7:
				return reader.readDate(name);
			
			case 8:
			case 9:
			case 12:
			case 13:
				break;
			
			case 10:
			case 25:
				return new Long(reader.readUnsignedInt(name, decodeString("")));
			
			case 11:
				return new Boolean(reader.readShort(name, decodeString("")) != 0);
			
			case 14:
				return reader.readDecimal(name);
			
			case 16:
			case 17:
				return new Byte((byte) reader.readByte(decodeString(""), name));
			
			case 29:
				if(param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5) {
					if(param.assocKind == 1)
						return unmarshalStruct(param.assocClass, obj);
					throw new RuntimeException(Messages.translate(Messages.TKIND_NOT_SUPPORTED,
					        Integer.toString(param.assocKind), param));
				}
				break;
			
			case 30:
			{
				int length;
				reader.readUnsignedInt(decodeString(""), decodeString(""));
				reader.readUnsignedInt(decodeString(""), decodeString(""));
				length = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));
				String result = reader.readAnsiString(length, name);
				if(length != 0 && result.charAt(length - 1) == '\u0000') {
					result = result.substring(0, length - 1);
				}
				return result;
			}
			
			case 31:
			{
				int length;
				reader.readUnsignedInt(decodeString(""), decodeString(""));
				reader.readUnsignedInt(decodeString(""), decodeString(""));
				length = (int) reader.readUnsignedInt(decodeString(""), decodeString(""));
				String result = reader.readWideString(name, length);
				if(length != 0 && result.charAt(length - 1) == '\u0000') {
					result = result.substring(0, length - 1);
				}
				return result;
			}
			
			case 36:
				return unmarshalStruct(param.assocClass, obj);
			
			default:
				throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name,
				        Integer.toString(vt)));
			}
			
			// pointer types: only the referent id is read now, the data follows in the second pass
			int ptr = reader.readInt(name + decodeString(""), decodeString(""));
			Log.log(Log.LEVEL_DEBUG, decodeString("") + ptr + decodeString("") + name);
			pendingIds.addElement(new Integer(ptr));
			return null;
		}
		
		switch(vt) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 25:
		case 30:
		case 31:
			return obj;
		
		case 36:
			return unmarshalStruct(param.assocClass, obj);
		}
		
		int ptr = ((Integer) pendingIds.firstElement()).intValue();
		pendingIds.removeElementAt(0);
		if(ptr == 0)
			return null;
		
		switch(vt) {
		case 8:
			return reader.readBstring(name);
		
		case 12:
		{
			Variant v = new Variant(name);
			reader.skipPadding(8);
			v.readVariant(reader);
			return v.getVARIANT();
		}
		
		case 9:
		case 13:
		{
			StdObjRef objRef = new StdObjRef(false, reader);
			Object result = OxidTable.unwrapRef(objRef);
			if(result == null) {
				result =
				        InterfaceDesc.createProxy(objRef, objRef.iid);
			}
			return result;
		}
		
		case 29:
			if(param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5) {
				if(param.assocKind == 1)
					return unmarshalStruct(param.assocClass, obj);
				throw new RuntimeException(Messages.translate(Messages.TKIND_NOT_SUPPORTED,
				        Integer.toString(param.assocKind), param));
			}
			StdObjRef objRef = new StdObjRef(false, reader);
			Object result = OxidTable.unwrapRef(objRef);
			if(result != null)
				return result;
			if(param.assocClass != null)
				return (param.wrap(objRef));
			return (InterfaceDesc.createProxy(objRef,
			        param.assocUuid));
		}
		
		throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name,
		        Integer.toString(vt)));
	}
	
	static int alignmentOf(Param param) {
		int vt = param.vt & ~Variant.VT_BYREF;
		
		switch(vt) {
		case 2:
		case 11:
		case 18:
			return 2;
		
		case 3:
		case 4:
		case 8:
		case 9:
		case 10:
		case 13:
		case 19:
		case 22:
		case 23:
		case 25:
			return 4;
		
		case 5:
		case 6:
		case 7:
		case 12:
		case 20:
		case 21:
			return 8;
		
		case 16:
		case 17:
			return 1;
		
		case 29:
			// interfaces are passed as pointers
			if(param.assocKind == 4 || param.assocKind == 3 || param.assocKind == 5)
				return 4;
			break;
		
		case 36:
			break;
		
		default:
			Log.logError(Messages.translate(Messages.UNKNOWN_ALIGNMENT_FOR, param));
			return 0;
		}
		
		if(param.isArray()) {
			return 4;
		}
		return StructDesc.alignmentOf(param.assocClass);
	}
	
	// an out parameter's holder that takes an enumeration: its proxy is a VariantEnumeration
	static Class enumerationHolderClass = Enumeration[].class;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException exc) {
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}
	
	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		for(int i = 0, size = buf.length; i < size; ++i) {
			int xor = 55;
			switch(i % 5) {
			case 0:
				xor = 116;
				break;
			case 1:
				xor = 31;
				break;
			case 2:
				xor = 94;
				break;
			case 3:
				xor = 46;
				break;
			}
			buf[i] = (char)(buf[i] ^ xor);
		}
		return new String(buf);
	}
}
