package com.weltador.game.tools;

import java.io.Serializable;

// A notification to show at m_Time (ms since the epoch), or, built from an id alone, one to cancel.
public class NotificationMessage implements Serializable
{
	public int m_ID;
	public String m_Title, m_Content;
	public long m_Time;
	public int m_Icon;

	public NotificationMessage(int id) { m_ID = id; }

	public NotificationMessage(int id, String title, String content, long time, int icon)
	{
		m_ID = id;
		m_Title = title;
		m_Content = content;
		m_Time = time;
		m_Icon = icon;
	}
}
