@echo off
rem Starts ObserVer from the disc: the JRE is in \jre, the jars in \observer\lib and the video in \video.
start ..\jre\bin\javaw.exe -cp "lib\*" uk.org.minerio.observer.MineRioObserVer
