package javax.microedition.khronos.opengles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/*
 * Stand-in for an OpenGL ES 1.1 device, which the host does not have: one object that
 * is a GL10, GL11 and GL11Ext, answering what the renderers ask (the extension string,
 * texture names, the error state) and drawing nothing.
 */
public class GLStandIn implements InvocationHandler
{
	private int nextTextureName = 1;

	public static GL10 create()
	{
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class[] { GL10.class, GL11.class, GL11Ext.class }, new GLStandIn());
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if (name.equals("glGetString"))
		{
			// no texture compression: the game loads its 16-bit images
			return "GL_OES_draw_texture";
		}
		if (name.equals("glGenTextures"))
		{
			int n = ((Integer)args[0]).intValue();
			int[] textures = (int[])args[1];
			int offset = ((Integer)args[2]).intValue();
			for (int i = 0; i < n; i++)
			{
				textures[offset + i] = nextTextureName++;
			}
			return null;
		}
		if (name.equals("equals"))
		{
			return Boolean.valueOf(proxy == args[0]);
		}
		if (name.equals("hashCode"))
		{
			return Integer.valueOf(System.identityHashCode(proxy));
		}
		if (name.equals("toString"))
		{
			return "GLStandIn";
		}
		// glGetError: GL_NO_ERROR; everything else draws nothing
		Class type = method.getReturnType();
		if (type == int.class)
		{
			return Integer.valueOf(0);
		}
		if (type == boolean.class)
		{
			return Boolean.FALSE;
		}
		return null;
	}
}
