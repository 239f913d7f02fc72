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
	public StringBuffer format(Object t, StringBuffer fos, FieldPosition o) {
		fos.append(t.toString());
		return fos;
	}

  @Override
	public Object parseObject(String child, ParsePosition root) {
		return null;
	}

}
