package io.dcloud.stream.download;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

import java.util.ArrayList;

/**
 * Command dispatcher
 */
class CommandDispatcher {
	
	class Command{
		String name;
		String value;
	}
	
	AbsMgr manager = null;
	CommandDispatcher(AbsMgr m){
		manager = m;
	}
	private ArrayList<Command> parseCommands(String cmds){
		ArrayList<Command> ret = new ArrayList<Command>(1);
		String c = cmds.startsWith("snc:") ? cmds.substring(4):cmds;
		c = c.trim();//截取字符串两段有效字符，并去除空字符
		int len = c.length();
		char ch;
		int i = 0, i2 = 0;
		ArrayList<String> arr = new ArrayList<String>();
		while((i2 < len)){
			ch = c.charAt(i2);
			i2++;
			if(i2 != len && (!(isBlankChar(ch)) || arr.size()%2 != 0) && !isLineBreak(ch)){//允许key , value以外的空格，这样兼容不同编写风格的cmds command
				continue;
			}
			String s = c.substring(i, i2).trim();//去除多余的空字符
			if(!"".equals(s)){
				arr.add(s);
				i = i2;
			}
		}
		for(i2 = 0,i=arr.size();i2 + 1<i;){
			Command cmd = new Command();
			cmd.name = arr.get(i2);
			cmd.value = arr.get(i2+1);
			i2+=2;
			ret.add(cmd);
		}
		return ret;
	}
	
	void executeCommands(final String commands){
		//放到消息循环中执行
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			
			@Override
			public void execute(Object content) {
				ArrayList<Command> cmds = parseCommands(commands);
				for(Command cmd :cmds){
					if("update".equals(cmd.name)){
						String value = cmd.value;
						if("all".equals(value)){
							manager.processEvent(IMgr.MgrType.WindowMgr, 13, null);
						}else if("current".equals(value)){
							manager.processEvent(IMgr.MgrType.WindowMgr, 12, null);
						}else{
							manager.processEvent(IMgr.MgrType.WindowMgr, 14, value);
						}
					}else if("script".equals(cmd.name)){
						if("restart".equals(cmd.value)){
							manager.processEvent(IMgr.MgrType.AppMgr, 3, "snc:CID");
						}
					}
				}				
			}
		}, null);
	}
	boolean isLineBreak(char c){
		return c=='\r'||c=='\n';
	}
	boolean isBlankChar(char c){
		return c=='\u0009'||c=='\u000b'||c=='\u000c'||c=='\u0020'||c=='\u00a0'||c=='\u3000'||c=='\t';
	}
}
