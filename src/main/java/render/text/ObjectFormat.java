package render.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats any object with its toString(); parsing is not supported.
 */
class ObjectFormat extends Format {
	
  public ObjectFormat() { }

  @Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		toAppendTo.append(obj.toString());
		return toAppendTo;
	}

  @Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}

}
