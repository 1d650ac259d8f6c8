/*
 * Static helpers that parse comma-separated server lists and semicolon-separated path lists into
 * lists the caller supplies, and encode a file path for use as a URL parameter.
 */
package net.velnotia.httpfiletrans.util;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.velnotia.httpfiletrans.service.ServerInfo;

public class CommonUtil
{
	/** 私有的构造函数 */
	private CommonUtil()
	{}
	/**
	 * 根据配置文件的serverInfo的值转化为服务器列表
	 * @param serversInfo 服务器列表的字符串形式，例如：127.0.0.1:8001,127.0.0.1:8001
	 * @param serverList  返回的服务器列表
	 */
	public static void parseServerList(String serversInfo, List<ServerInfo> serverList)
	{
		if(serverList == null || serversInfo == null || serversInfo.trim().length() == 0)
		{
			return;
		}
		
		String[] ss = serversInfo.split(",");
		for(int i = 0; i < ss.length; i++)
		{
			String[] info = ss[i].split(":");
			//只提供了地址，默认80端口
			if(info.length == 1)
			{
				serverList.add(new ServerInfo(info[0], ServerInfo.DEFAULT_HTTP_PORT));
			}
			//提供了地址及端口
			else if(info.length == 2)
			{
				serverList.add(new ServerInfo(info[0], info[1]));
			}
			//提供了地址，端口及第三项信息
			else if(info.length == 3)
			{
				serverList.add(new ServerInfo(info[0], info[1], info[2]));
			}
		}
	}
	
	/**
	 * 根据路径字符串返回路径列表
	 * @param pathStr 路径字符串
	 * @param pathList 路径列表
	 */
	public static void parsePathList(String pathStr, List<File> pathList)
	{
		if(pathList == null || pathStr == null || pathStr.trim().length() == 0)
		{
			return;
		}
		
		// Pieces are not trimmed, so a space after ";" stays in the path.
		String[] ss = pathStr.split(";");
		for(int i = 0; i < ss.length; i++)
		{
			pathList.add(new File(ss[i]));
		}
	}

	/**
	 * 文件路径作为URL参数值：UTF-8编码，保留"/"
	 * @param path 文件路径
	 * @return 编码后的路径
	 */
	public static String encodePath(String path)
	{
		// "a/b c" becomes "a/b+c": slashes are restored after encoding, but spaces stay as "+".
		return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("%2F", "/");
	}
}
