/*
 * Wraps Gson to turn objects into JSON with named fields left out, and to read JSON back into one
 * object or into an ArrayList of objects. Both readers print the stack trace and return null on
 * any failure, so callers must check for null.
 */
package com.minetia.core.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

	/**
	 * 将model转换成string
	 * @param obj
	 * @param mFilters 被过滤掉的字段名
	 * @return 转换后的json字符串
	 */
	public static String toJson(Object obj, List<String> mFilters) {
		// A new Gson is built for each call, so each call's filter list applies only to that call.
		Gson gson = new GsonBuilder().setExclusionStrategies(new SetterExclusionStrategy(mFilters)).create();
		return gson.toJson(obj);
	}

	/**
	 * 将json转换成一个model的 ArrayList
	 * @param clazz model类型
	 * @param content json字符串
	 * @return 转换后的ArrayList
	 */
	public static <T> ArrayList<T> fromJsonToObjs(Class<T> clazz, String content) {
		ArrayList<T> objs = null;
		try {
			// Passing a ParameterizedType for ArrayList<clazz> lets Gson build elements of clazz.
			// Because of erasure, a plain ArrayList.class would give it no element type.
			objs = new Gson().fromJson(content, new ArrayListParameterizedType(clazz));
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objs;
	}

	public static <T> T fromJsonToObj(Class<T> clazz, String content) {
		T obj = null;
		try {
			obj = new Gson().fromJson(content, clazz);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Describes ArrayList<type> at runtime. The owner type is null because ArrayList is a
	 * top-level class.
	 */
	private static class ArrayListParameterizedType implements ParameterizedType {

		private Type type;

		private ArrayListParameterizedType(Type type) {
			this.type = type;
		}

		public Type[] getActualTypeArguments() {
			return new Type[] { type };
		}

		public Type getRawType() {
			return ArrayList.class;
		}

		public Type getOwnerType() {
			return null;
		}
	}

	/**
	 * Skips every field whose name is in the list, in the root object and in nested objects alike,
	 * because only the name is matched and not its declaring class. A null list skips nothing.
	 */
	static class SetterExclusionStrategy implements ExclusionStrategy {
		private List<String> nodes;

		public SetterExclusionStrategy(List<String> paths) {
			this.nodes = paths;
		}

		public boolean shouldSkipClass(Class<?> arg0) {
			return false;
		}

		public boolean shouldSkipField(FieldAttributes fieldAttributes) {
			if (nodes != null)
				for (String node : nodes) {
					if (fieldAttributes.getName().equals(node))
						return true;
				}
			return false;
		}
	}

}
