/*
 * Converts a bitmap into a byte stream for a print head. getPrinterImageStream scales the image to
 * 342 rows and maps each pixel through the current mode's 3D color table using tetrahedral
 * interpolation. It then error-diffuses each of the three output channels down to a few levels set
 * by break points. getPrinterImageStream_PrintHead packs those levels into nozzle bits, column by
 * column, using two address tables and per-channel column delays, and puts a 16-byte header with
 * counts and a checksum in front. The constructor runs loadData to fill the per-mode tables from
 * raw resources; after that, the public mode field picks which set every later call reads.
 */
package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import util.ByteConverter;

/**
 * All state lives in public fields filled by loadData. quantize, getErrorValue, isOnGridPoint,
 * getPixelValue and both conversion methods reach the per-mode arrays through mode, and those
 * arrays have length 3, so mode has to stay between 0 and 2 while any of them run.
 */
public final class PrinterImageController {

    /**
     * bitMasks[i] is the bit for position i of a packed byte, most significant bit first. The
     * first table row of each group of eight therefore lands in bit 7.
     */
    public final int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};
    /**
     * The table has 60 rows by 18 nozzle columns, and row i of nozzle column n supplies bit i of
     * that column's first 8-byte line. A positive entry minus one is an address: its range picks
     * the channel, its value mod 4 picks a column delay and a bit mask, and its value mod 684,
     * halved, picks the image row. A zero entry leaves its bit clear.
     */
    public final int[][] primaryTable   = {
            { 2039 , 2047 ,    0 ,    0  ,    0 , 2043 , 2051 ,    0  ,    0 , 2037 , 2045 ,    0 ,    0 ,    0 , 2041 , 2049 ,    0 ,    0 },
            {    0 ,    0 , 1354 , 1362 ,    0 ,    0 ,    0 , 1358 , 1366 ,    0 ,    0 ,    0 , 1360 , 1368 ,    0 ,    0 , 1356 , 1364 },
            {  671 ,  679 ,    0 ,    0  ,    0 ,  675 ,  683 ,    0  ,    0 ,  669 ,  677 ,    0 ,    0 ,    0 ,  673 ,  681 ,    0 ,    0 },
            { 1679 , 1687 , 1695 , 1703 , 1711 , 1683 , 1691 , 1699 , 1707 , 1677 , 1685 , 1693 , 1701 , 1709 , 1681 , 1689 , 1697 , 1705 },
            { 1014 , 1022 ,  994 , 1002 , 1010 , 1018 , 1026 ,  998 , 1006 , 1012 , 1020 , 1028 , 1000 , 1008 , 1016 , 1024 ,  996 , 1004 },
            {  311 ,  319 ,  327 ,  335 ,  343 ,  315 ,  323 ,  331 ,  339 ,  309 ,  317 ,  325 ,  333 ,  341 ,  313 ,  321 ,  329 ,  337 },
            { 2003 , 2011 , 2019 , 2027 , 2035 , 2007 , 2015 , 2023 , 2031 , 2001 , 2009 , 2017 , 2025 , 2033 , 2005 , 2013 , 2021 , 2029 },
            { 1338 , 1346 , 1318 , 1326 , 1334 , 1342 , 1350 , 1322 , 1330 , 1336 , 1344 , 1352 , 1324 , 1332 , 1340 , 1348 , 1320 , 1328 },
            {  635 ,  643 ,  651 ,  659 ,  667 ,  639 ,  647 ,  655 ,  663 ,  633 ,  641 ,  649 ,  657 ,  665 ,  637 ,  645 ,  653 ,  661 },
            { 1643 , 1651 , 1659 , 1667 , 1675 , 1647 , 1655 , 1663 , 1671 , 1641 , 1649 , 1657 , 1665 , 1673 , 1645 , 1653 , 1661 , 1669 },
            {  978 ,  986 ,  958 ,  966 ,  974 ,  982 ,  990 ,  962 ,  970 ,  976 ,  984 ,  992 ,  964 ,  972 ,  980 ,  988 ,  960 ,  968 },
            {  275 ,  283 ,  291 ,  299 ,  307 ,  279 ,  287 ,  295 ,  303 ,  273 ,  281 ,  289 ,  297 ,  305 ,  277 ,  285 ,  293 ,  301 },
            { 1967 , 1975 , 1983 , 1991 , 1999 , 1971 , 1979 , 1987 , 1995 , 1965 , 1973 , 1981 , 1989 , 1997 , 1969 , 1977 , 1985 , 1993 },
            { 1302 , 1310 , 1282 , 1290 , 1298 , 1306 , 1314 , 1286 , 1294 , 1300 , 1308 , 1316 , 1288 , 1296 , 1304 , 1312 , 1284 , 1292 },
            {  599 ,  607 ,  615 ,  623 ,  631 ,  603 ,  611 ,  619 ,  627 ,  597 ,  605 ,  613 ,  621 ,  629 ,  601 ,  609 ,  617 ,  625 },
            { 1607 , 1615 , 1623 , 1631 , 1639 , 1611 , 1619 , 1627 , 1635 , 1605 , 1613 , 1621 , 1629 , 1637 , 1609 , 1617 , 1625 , 1633 },
            {  942 ,  950 ,  922 ,  930 ,  938 ,  946 ,  954 ,  926 ,  934 ,  940 ,  948 ,  956 ,  928 ,  936 ,  944 ,  952 ,  924 ,  932 },
            {  239 ,  247 ,  255 ,  263 ,  271 ,  243 ,  251 ,  259 ,  267 ,  237 ,  245 ,  253 ,  261 ,  269 ,  241 ,  249 ,  257 ,  265 },
            { 1931 , 1939 , 1947 , 1955 , 1963 , 1935 , 1943 , 1951 , 1959 , 1929 , 1937 , 1945 , 1953 , 1961 , 1933 , 1941 , 1949 , 1957 },
            { 1266 , 1274 , 1246 , 1254 , 1262 , 1270 , 1278 , 1250 , 1258 , 1264 , 1272 , 1280 , 1252 , 1260 , 1268 , 1276 , 1248 , 1256 },
            {  563 ,  571 ,  579 ,  587 ,  595 ,  567 ,  575 ,  583 ,  591 ,  561 ,  569 ,  577 ,  585 ,  593 ,  565 ,  573 ,  581 ,  589 },
            { 1571 , 1579 , 1587 , 1595 , 1603 , 1575 , 1583 , 1591 , 1599 , 1569 , 1577 , 1585 , 1593 , 1601 , 1573 , 1581 , 1589 , 1597 },
            {  906 ,  914 ,  886 ,  894 ,  902 ,  910 ,  918 ,  890 ,  898 ,  904 ,  912 ,  920 ,  892 ,  900 ,  908 ,  916 ,  888 ,  896 },
            {  203 ,  211 ,  219 ,  227 ,  235 ,  207 ,  215 ,  223 ,  231 ,  201 ,  209 ,  217 ,  225 ,  233 ,  205 ,  213 ,  221 ,  229 },
            { 1895 , 1903 , 1911 , 1919 , 1927 , 1899 , 1907 , 1915 , 1923 , 1893 , 1901 , 1909 , 1917 , 1925 , 1897 , 1905 , 1913 , 1921 },
            { 1230 , 1238 , 1210 , 1218 , 1226 , 1234 , 1242 , 1214 , 1222 , 1228 , 1236 , 1244 , 1216 , 1224 , 1232 , 1240 , 1212 , 1220 },
            {  527 ,  535 ,  543 ,  551 ,  559 ,  531 ,  539 ,  547 ,  555 ,  525 ,  533 ,  541 ,  549 ,  557 ,  529 ,  537 ,  545 ,  553 },
            { 1535 , 1543 , 1551 , 1559 , 1567 , 1539 , 1547 , 1555 , 1563 , 1533 , 1541 , 1549 , 1557 , 1565 , 1537 , 1545 , 1553 , 1561 },
            {  870 ,  878 ,  850 ,  858 ,  866 ,  874 ,  882 ,  854 ,  862 ,  868 ,  876 ,  884 ,  856 ,  864 ,  872 ,  880 ,  852 ,  860 },
            {  167 ,  175 ,  183 ,  191 ,  199 ,  171 ,  179 ,  187 ,  195 ,  165 ,  173 ,  181 ,  189 ,  197 ,  169 ,  177 ,  185 ,  193 },
            { 1859 , 1867 , 1875 , 1883 , 1891 , 1863 , 1871 , 1879 , 1887 , 1857 , 1865 , 1873 , 1881 , 1889 , 1861 , 1869 , 1877 , 1885 },
            { 1194 , 1202 , 1174 , 1182 , 1190 , 1198 , 1206 , 1178 , 1186 , 1192 , 1200 , 1208 , 1180 , 1188 , 1196 , 1204 , 1176 , 1184 },
            {  491 ,  499 ,  507 ,  515 ,  523 ,  495 ,  503 ,  511 ,  519 ,  489 ,  497 ,  505 ,  513 ,  521 ,  493 ,  501 ,  509 ,  517 },
            { 1499 , 1507 , 1515 , 1523 , 1531 , 1503 , 1511 , 1519 , 1527 , 1497 , 1505 , 1513 , 1521 , 1529 , 1501 , 1509 , 1517 , 1525 },
            {  834 ,  842 ,  814 ,  822 ,  830 ,  838 ,  846 ,  818 ,  826 ,  832 ,  840 ,  848 ,  820 ,  828 ,  836 ,  844 ,  816 ,  824 },
            {  131 ,  139 ,  147 ,  155 ,  163 ,  135 ,  143 ,  151 ,  159 ,  129 ,  137 ,  145 ,  153 ,  161 ,  133 ,  141 ,  149 ,  157 },
            { 1823 , 1831 , 1839 , 1847 , 1855 , 1827 , 1835 , 1843 , 1851 , 1821 , 1829 , 1837 , 1845 , 1853 , 1825 , 1833 , 1841 , 1849 },
            { 1158 , 1166 , 1138 , 1146 , 1154 , 1162 , 1170 , 1142 , 1150 , 1156 , 1164 , 1172 , 1144 , 1152 , 1160 , 1168 , 1140 , 1148 },
            {  455 ,  463 ,  471 ,  479 ,  487 ,  459 ,  467 ,  475 ,  483 ,  453 ,  461 ,  469 ,  477 ,  485 ,  457 ,  465 ,  473 ,  481 },
            { 1463 , 1471 , 1479 , 1487 , 1495 , 1467 , 1475 , 1483 , 1491 , 1461 , 1469 , 1477 , 1485 , 1493 , 1465 , 1473 , 1481 , 1489 },
            {  798 ,  806 ,  778 ,  786 ,  794 ,  802 ,  810 ,  782 ,  790 ,  796 ,  804 ,  812 ,  784 ,  792 ,  800 ,  808 ,  780 ,  788 },
            {   95 ,  103 ,  111 ,  119 ,  127 ,   99 ,  107 ,  115 ,  123 ,   93 ,  101 ,  109 ,  117 ,  125 ,   97 ,  105 ,  113 ,  121 },
            { 1787 , 1795 , 1803 , 1811 , 1819 , 1791 , 1799 , 1807 , 1815 , 1785 , 1793 , 1801 , 1809 , 1817 , 1789 , 1797 , 1805 , 1813 },
            { 1122 , 1130 , 1102 , 1110 , 1118 , 1126 , 1134 , 1106 , 1114 , 1120 , 1128 , 1136 , 1108 , 1116 , 1124 , 1132 , 1104 , 1112 },
            {  419 ,  427 ,  435 ,  443 ,  451 ,  423 ,  431 ,  439 ,  447 ,  417 ,  425 ,  433 ,  441 ,  449 ,  421 ,  429 ,  437 ,  445 },
            { 1427 , 1435 , 1443 , 1451 , 1459 , 1431 , 1439 , 1447 , 1455 , 1425 , 1433 , 1441 , 1449 , 1457 , 1429 , 1437 , 1445 , 1453 },
            {  762 ,  770 ,  742 ,  750 ,  758 ,  766 ,  774 ,  746 ,  754 ,  760 ,  768 ,  776 ,  748 ,  756 ,  764 ,  772 ,  744 ,  752 },
            {   59 ,   67 ,   75 ,   83 ,   91 ,   63 ,   71 ,   79 ,   87 ,   57 ,   65 ,   73 ,   81 ,   89 ,   61 ,   69 ,   77 ,   85 },
            { 1751 , 1759 , 1767 , 1775 , 1783 , 1755 , 1763 , 1771 , 1779 , 1749 , 1757 , 1765 , 1773 , 1781 , 1753 , 1761 , 1769 , 1777 },
            { 1086 , 1094 , 1066 , 1074 , 1082 , 1090 , 1098 , 1070 , 1078 , 1084 , 1092 , 1100 , 1072 , 1080 , 1088 , 1096 , 1068 , 1076 },
            {  383 ,  391 ,  399 ,  407 ,  415 ,  387 ,  395 ,  403 ,  411 ,  381 ,  389 ,  397 ,  405 ,  413 ,  385 ,  393 ,  401 ,  409 },
            { 1391 , 1399 , 1407 , 1415 , 1423 , 1395 , 1403 , 1411 , 1419 , 1389 , 1397 , 1405 , 1413 , 1421 , 1393 , 1401 , 1409 , 1417 },
            {  726 ,  734 ,  706 ,  714 ,  722 ,  730 ,  738 ,  710 ,  718 ,  724 ,  732 ,  740 ,  712 ,  720 ,  728 ,  736 ,  708 ,  716 },
            {   23 ,   31 ,   39 ,   47 ,   55 ,   27 ,   35 ,   43 ,   51 ,   21 ,   29 ,   37 ,   45 ,   53 ,   25 ,   33 ,   41 ,   49 },
            { 1715 , 1723 , 1731 , 1739 , 1747 , 1719 , 1727 , 1735 , 1743 , 1713 , 1721 , 1729 , 1737 , 1745 , 1717 , 1725 , 1733 , 1741 },
            { 1050 , 1058 , 1030 , 1038 , 1046 , 1054 , 1062 , 1034 , 1042 , 1048 , 1056 , 1064 , 1036 , 1044 , 1052 , 1060 , 1032 , 1040 },
            {  347 ,  355 ,  363 ,  371 ,  379 ,  351 ,  359 ,  367 ,  375 ,  345 ,  353 ,  361 ,  369 ,  377 ,  349 ,  357 ,  365 ,  373 },
            {    0 ,    0 , 1371 , 1379 , 1387 ,    0 ,    0 , 1375 , 1383 ,    0 ,    0 , 1369 , 1377 , 1385 ,    0 ,    0 , 1373 , 1381 },
            {  690 ,  698 ,    0 ,    0  ,  686 ,  694 ,  702 ,    0  ,    0 ,  688 ,  696 ,  704 ,    0 ,    0 ,  692 ,  700 ,    0 ,    0 },
            {    0 ,    0 ,    3 ,   11 ,   19 ,    0 ,    0 ,    7 ,   15 ,    0 ,    0 ,    1 ,    9 ,   17 ,    0 ,    0 ,    5 ,   13 }
    };
    /**
     * Same layout and decoding as primaryTable. It is read for the second 8-byte line of each
     * nozzle column, which follows the line built from primaryTable.
     */
    public final int[][] secondaryTable = {
            {    0 ,    0 , 2038 , 2046 ,    0 ,    0 ,    0 , 2042 , 2050 ,    0 ,    0 ,    0 , 2044 , 2052 ,    0 ,    0 , 2040 , 2048 },
            { 1355 , 1363 ,    0 ,    0  ,    0 , 1359 , 1367 ,    0  ,    0 , 1353 , 1361 ,    0 ,    0 ,    0 , 1357 , 1365 ,    0 ,    0 },
            {    0 ,    0 ,  670 ,  678 ,    0 ,    0 ,    0 ,  674 ,  682 ,    0 ,    0 ,    0 ,  676 ,  684 ,    0 ,    0 ,  672 ,  680 },
            { 1698 , 1706 , 1678 , 1686 , 1694 , 1702 , 1710 , 1682 , 1690 , 1696 , 1704 , 1712 , 1684 , 1692 , 1700 , 1708 , 1680 , 1688 },
            {  995 , 1003 , 1011 , 1019 , 1027 ,  999 , 1007 , 1015 , 1023 ,  993 , 1001 , 1009 , 1017 , 1025 ,  997 , 1005 , 1013 , 1021 },
            {  330 ,  338 ,  310 ,  318 ,  326 ,  334 ,  342 ,  314 ,  322 ,  328 ,  336 ,  344 ,  316 ,  324 ,  332 ,  340 ,  312 ,  320 },
            { 2022 , 2030 , 2002 , 2010 , 2018 , 2026 , 2034 , 2006 , 2014 , 2020 , 2028 , 2036 , 2008 , 2016 , 2024 , 2032 , 2004 , 2012 },
            { 1319 , 1327 , 1335 , 1343 , 1351 , 1323 , 1331 , 1339 , 1347 , 1317 , 1325 , 1333 , 1341 , 1349 , 1321 , 1329 , 1337 , 1345 },
            {  654 ,  662 ,  634 ,  642 ,  650 ,  658 ,  666 ,  638 ,  646 ,  652 ,  660 ,  668 ,  640 ,  648 ,  656 ,  664 ,  636 ,  644 },
            { 1662 , 1670 , 1642 , 1650 , 1658 , 1666 , 1674 , 1646 , 1654 , 1660 , 1668 , 1676 , 1648 , 1656 , 1664 , 1672 , 1644 , 1652 },
            {  959 ,  967 ,  975 ,  983 ,  991 ,  963 ,  971 ,  979 ,  987 ,  957 ,  965 ,  973 ,  981 ,  989 ,  961 ,  969 ,  977 ,  985 },
            {  294 ,  302 ,  274 ,  282 ,  290 ,  298 ,  306 ,  278 ,  286 ,  292 ,  300 ,  308 ,  280 ,  288 ,  296 ,  304 ,  276 ,  284 },
            { 1986 , 1994 , 1966 , 1974 , 1982 , 1990 , 1998 , 1970 , 1978 , 1984 , 1992 , 2000 , 1972 , 1980 , 1988 , 1996 , 1968 , 1976 },
            { 1283 , 1291 , 1299 , 1307 , 1315 , 1287 , 1295 , 1303 , 1311 , 1281 , 1289 , 1297 , 1305 , 1313 , 1285 , 1293 , 1301 , 1309 },
            {  618 ,  626 ,  598 ,  606 ,  614 ,  622 ,  630 ,  602 ,  610 ,  616 ,  624 ,  632 ,  604 ,  612 ,  620 ,  628 ,  600 ,  608 },
            { 1626 , 1634 , 1606 , 1614 , 1622 , 1630 , 1638 , 1610 , 1618 , 1624 , 1632 , 1640 , 1612 , 1620 , 1628 , 1636 , 1608 , 1616 },
            {  923 ,  931 ,  939 ,  947 ,  955 ,  927 ,  935 ,  943 ,  951 ,  921 ,  929 ,  937 ,  945 ,  953 ,  925 ,  933 ,  941 ,  949 },
            {  258 ,  266 ,  238 ,  246 ,  254 ,  262 ,  270 ,  242 ,  250 ,  256 ,  264 ,  272 ,  244 ,  252 ,  260 ,  268 ,  240 ,  248 },
            { 1950 , 1958 , 1930 , 1938 , 1946 , 1954 , 1962 , 1934 , 1942 , 1948 , 1956 , 1964 , 1936 , 1944 , 1952 , 1960 , 1932 , 1940 },
            { 1247 , 1255 , 1263 , 1271 , 1279 , 1251 , 1259 , 1267 , 1275 , 1245 , 1253 , 1261 , 1269 , 1277 , 1249 , 1257 , 1265 , 1273 },
            {  582 ,  590 ,  562 ,  570 ,  578 ,  586 ,  594 ,  566 ,  574 ,  580 ,  588 ,  596 ,  568 ,  576 ,  584 ,  592 ,  564 ,  572 },
            { 1590 , 1598 , 1570 , 1578 , 1586 , 1594 , 1602 , 1574 , 1582 , 1588 , 1596 , 1604 , 1576 , 1584 , 1592 , 1600 , 1572 , 1580 },
            {  887 ,  895 ,  903 ,  911 ,  919 ,  891 ,  899 ,  907 ,  915 ,  885 ,  893 ,  901 ,  909 ,  917 ,  889 ,  897 ,  905 ,  913 },
            {  222 ,  230 ,  202 ,  210 ,  218 ,  226 ,  234 ,  206 ,  214 ,  220 ,  228 ,  236 ,  208 ,  216 ,  224 ,  232 ,  204 ,  212 },
            { 1914 , 1922 , 1894 , 1902 , 1910 , 1918 , 1926 , 1898 , 1906 , 1912 , 1920 , 1928 , 1900 , 1908 , 1916 , 1924 , 1896 , 1904 },
            { 1211 , 1219 , 1227 , 1235 , 1243 , 1215 , 1223 , 1231 , 1239 , 1209 , 1217 , 1225 , 1233 , 1241 , 1213 , 1221 , 1229 , 1237 },
            {  546 ,  554 ,  526 ,  534 ,  542 ,  550 ,  558 ,  530 ,  538 ,  544 ,  552 ,  560 ,  532 ,  540 ,  548 ,  556 ,  528 ,  536 },
            { 1554 , 1562 , 1534 , 1542 , 1550 , 1558 , 1566 , 1538 , 1546 , 1552 , 1560 , 1568 , 1540 , 1548 , 1556 , 1564 , 1536 , 1544 },
            {  851 ,  859 ,  867 ,  875 ,  883 ,  855 ,  863 ,  871 ,  879 ,  849 ,  857 ,  865 ,  873 ,  881 ,  853 ,  861 ,  869 ,  877 },
            {  186 ,  194 ,  166 ,  174 ,  182 ,  190 ,  198 ,  170 ,  178 ,  184 ,  192 ,  200 ,  172 ,  180 ,  188 ,  196 ,  168 ,  176 },
            { 1878 , 1886 , 1858 , 1866 , 1874 , 1882 , 1890 , 1862 , 1870 , 1876 , 1884 , 1892 , 1864 , 1872 , 1880 , 1888 , 1860 , 1868 },
            { 1175 , 1183 , 1191 , 1199 , 1207 , 1179 , 1187 , 1195 , 1203 , 1173 , 1181 , 1189 , 1197 , 1205 , 1177 , 1185 , 1193 , 1201 },
            {  510 ,  518 ,  490 ,  498 ,  506 ,  514 ,  522 ,  494 ,  502 ,  508 ,  516 ,  524 ,  496 ,  504 ,  512 ,  520 ,  492 ,  500 },
            { 1518 , 1526 , 1498 , 1506 , 1514 , 1522 , 1530 , 1502 , 1510 , 1516 , 1524 , 1532 , 1504 , 1512 , 1520 , 1528 , 1500 , 1508 },
            {  815 ,  823 ,  831 ,  839 ,  847 ,  819 ,  827 ,  835 ,  843 ,  813 ,  821 ,  829 ,  837 ,  845 ,  817 ,  825 ,  833 ,  841 },
            {  150 ,  158 ,  130 ,  138 ,  146 ,  154 ,  162 ,  134 ,  142 ,  148 ,  156 ,  164 ,  136 ,  144 ,  152 ,  160 ,  132 ,  140 },
            { 1842 , 1850 , 1822 , 1830 , 1838 , 1846 , 1854 , 1826 , 1834 , 1840 , 1848 , 1856 , 1828 , 1836 , 1844 , 1852 , 1824 , 1832 },
            { 1139 , 1147 , 1155 , 1163 , 1171 , 1143 , 1151 , 1159 , 1167 , 1137 , 1145 , 1153 , 1161 , 1169 , 1141 , 1149 , 1157 , 1165 },
            {  474 ,  482 ,  454 ,  462 ,  470 ,  478 ,  486 ,  458 ,  466 ,  472 ,  480 ,  488 ,  460 ,  468 ,  476 ,  484 ,  456 ,  464 },
            { 1482 , 1490 , 1462 , 1470 , 1478 , 1486 , 1494 , 1466 , 1474 , 1480 , 1488 , 1496 , 1468 , 1476 , 1484 , 1492 , 1464 , 1472 },
            {  779 ,  787 ,  795 ,  803 ,  811 ,  783 ,  791 ,  799 ,  807 ,  777 ,  785 ,  793 ,  801 ,  809 ,  781 ,  789 ,  797 ,  805 },
            {  114 ,  122 ,   94 ,  102 ,  110 ,  118 ,  126 ,   98 ,  106 ,  112 ,  120 ,  128 ,  100 ,  108 ,  116 ,  124 ,   96 ,  104 },
            { 1806 , 1814 , 1786 , 1794 , 1802 , 1810 , 1818 , 1790 , 1798 , 1804 , 1812 , 1820 , 1792 , 1800 , 1808 , 1816 , 1788 , 1796 },
            { 1103 , 1111 , 1119 , 1127 , 1135 , 1107 , 1115 , 1123 , 1131 , 1101 , 1109 , 1117 , 1125 , 1133 , 1105 , 1113 , 1121 , 1129 },
            {  438 ,  446 ,  418 ,  426 ,  434 ,  442 ,  450 ,  422 ,  430 ,  436 ,  444 ,  452 ,  424 ,  432 ,  440 ,  448 ,  420 ,  428 },
            { 1446 , 1454 , 1426 , 1434 , 1442 , 1450 , 1458 , 1430 , 1438 , 1444 , 1452 , 1460 , 1432 , 1440 , 1448 , 1456 , 1428 , 1436 },
            {  743 ,  751 ,  759 ,  767 ,  775 ,  747 ,  755 ,  763 ,  771 ,  741 ,  749 ,  757 ,  765 ,  773 ,  745 ,  753 ,  761 ,  769 },
            {   78 ,   86 ,   58 ,   66 ,   74 ,   82 ,   90 ,   62 ,   70 ,   76 ,   84 ,   92 ,   64 ,   72 ,   80 ,   88 ,   60 ,   68 },
            { 1770 , 1778 , 1750 , 1758 , 1766 , 1774 , 1782 , 1754 , 1762 , 1768 , 1776 , 1784 , 1756 , 1764 , 1772 , 1780 , 1752 , 1760 },
            { 1067 , 1075 , 1083 , 1091 , 1099 , 1071 , 1079 , 1087 , 1095 , 1065 , 1073 , 1081 , 1089 , 1097 , 1069 , 1077 , 1085 , 1093 },
            {  402 ,  410 ,  382 ,  390 ,  398 ,  406 ,  414 ,  386 ,  394 ,  400 ,  408 ,  416 ,  388 ,  396 ,  404 ,  412 ,  384 ,  392 },
            { 1410 , 1418 , 1390 , 1398 , 1406 , 1414 , 1422 , 1394 , 1402 , 1408 , 1416 , 1424 , 1396 , 1404 , 1412 , 1420 , 1392 , 1400 },
            {  707 ,  715 ,  723 ,  731 ,  739 ,  711 ,  719 ,  727 ,  735 ,  705 ,  713 ,  721 ,  729 ,  737 ,  709 ,  717 ,  725 ,  733 },
            {   42 ,   50 ,   22 ,   30 ,   38 ,   46 ,   54 ,   26 ,   34 ,   40 ,   48 ,   56 ,   28 ,   36 ,   44 ,   52 ,   24 ,   32 },
            { 1734 , 1742 , 1714 , 1722 , 1730 , 1738 , 1746 , 1718 , 1726 , 1732 , 1740 , 1748 , 1720 , 1728 , 1736 , 1744 , 1716 , 1724 },
            { 1031 , 1039 , 1047 , 1055 , 1063 , 1035 , 1043 , 1051 , 1059 , 1029 , 1037 , 1045 , 1053 , 1061 , 1033 , 1041 , 1049 , 1057 },
            {  366 ,  374 ,  346 ,  354 ,  362 ,  370 ,  378 ,  350 ,  358 ,  364 ,  372 ,  380 ,  352 ,  360 ,  368 ,  376 ,  348 ,  356 },
            { 1374 , 1382 ,    0 ,    0  , 1370 , 1378 , 1386 ,    0  ,    0 , 1372 , 1380 , 1388 ,    0 ,    0 , 1376 , 1384 ,    0 ,    0 },
            {    0 ,    0 ,  687 ,  695 ,  703 ,    0 ,    0 ,  691 ,  699 ,    0 ,    0 ,  685 ,  693 ,  701 ,    0 ,    0 ,  689 ,  697 },
            {    6 ,   14 ,    0 ,    0  ,    2 ,   10 ,   18 ,    0  ,    0 ,    4 ,   12 ,   20 ,    0 ,    0 ,    8 ,   16 ,    0 ,    0 }
    };

    /**
     * The constructor's call to loadData overwrites every entry here with delays computed for four
     * scale factors. Row 1 (scale 1.0) becomes {0, 1, 10, 11, 28, 29, 38, 39, 56, 57, 66, 67}.
     */
    public int[][] breakPointsScaled = {
            {0, 2, 20, 21, 64, 66, 84, 85, 128, 130, 148, 149},
            {1, 1, 10, 11, 32, 33, 42, 43, 64, 65, 74, 75},
            {0, 0, 5, 5, 16, 16, 21, 21, 32, 32, 37, 37},
            {0, 0, 2, 3, 8, 8, 10, 11, 16, 16, 18, 19}
    };

    /**
     * loadData refills each row as the matching breakPointsScaled row reversed. The print head
     * uses row 1, {67, 66, 57, 56, 39, 38, 29, 28, 11, 10, 1, 0}, as its column delays, so the
     * largest delay sits at index 0.
     */
    public int[][] breakPointsReversed = {
            {149, 148, 130, 128, 85, 84, 66, 64, 21, 20, 2, 0},
            {75, 74, 65, 64, 43, 42, 33, 32, 11, 10, 1, 1},
            {37, 37, 32, 32, 21, 21, 16, 16, 5, 5, 0, 0},
            {19, 18, 16, 16, 11, 10, 8, 8, 3, 2, 0, 0}
    };

    /**
     * Raw resource ids for the three color maps, set at the start of loadData.
     */
    public int[] colorMapResourceId = new int[3];
    /**
     * Per mode, a flat list of output triples at the positions getPixelValue computes. The default
     * 729 rows are 9 cubed, matching the default mapsize of 9. A loaded map replaces the whole
     * array with one row per data line.
     */
    public int[][][] colorMaps = new int[3][729][3]; // raw color map
    /**
     * Grid points per axis for each mode. It is 9 until a color map loads, then the count from the
     * map file's first line.
     */
    public int[] mapsize = new int[3];
    /**
     * Input width of one grid cell, ceil(256 / (mapsize - 1)): 32 for mapsize 9, 16 for mapsize
     * 17. quantize, getErrorValue, isOnGridPoint and the interpolation divisor all depend on it.
     */
    public int[] slice = new int[3];
    /**
     * Selects the color map and break-point set for every conversion and helper call. It indexes
     * arrays of length 3.
     */
    public int mode = 0;
    /**
     * Raw resource ids for the three break-point files, set in loadData before they are read.
     */
    public int[] breakPointResourceId = new int[3];
    /**
     * Mode 0 gives four output levels; modes 1 and 2 give two. The failure path in loadData reads
     * this value but never writes it, so a set that has never loaded stays at 0.
     */
    public int[] breakPointMode = new int[3];
    /**
     * Number of levels for each mode; it always equals the lengths of the matching breakPointValue
     * and breakPointPattern rows.
     */
    public int[] breakPointLevel = new int[3];
    /**
     * Per mode, the input value each level stands for, starting at 0. Entries from index 1 onward
     * also act as the thresholds between levels, after random jitter.
     */
    public int[][] breakPointValue = new int[3][];
    /**
     * Per mode, the halftone byte written for each level. The print head tests bit 128 or bit 64
     * of it, and a clear bit fires a nozzle, so 255 fires nothing and 63 fires both.
     */
    public int[][] breakPointPattern = new int[3][];

    /**
     * Used only by openResourceReader to open the raw resources.
     */
    public final Context context;

    public PrinterImageController(Context context) {
        this.context = context;
        // Loading happens here, so a new controller has its tables ready. If a resource id does
        // not resolve, openRawResource throws, and because that call sits outside loadData's try
        // blocks, the exception leaves the constructor.
        loadData();
    }

    // index into the flattened color map, clamped to its last entry
    public final int getPixelValue(int m, int l, int k) {
        // m is the red grid index, l the green and k the blue, as the interpolation passes them,
        // so blue varies slowest. Example with mapsize 9: (3, 1, 6) gives 1 * 9 + 3 + 6 * 81 =
        // 498. quantize never returns a negative value, so only the upper bound needs a clamp.
        int linearptr = l * mapsize[mode] + m;

        linearptr = linearptr + k * mapsize[mode] * mapsize[mode];

        // This matters when a loaded map has fewer rows than mapsize cubed; the last row is then
        // reused for every index past the end.
        if (linearptr >= colorMaps[mode].length) // out of bound
            linearptr = colorMaps[mode].length - 1;

        return linearptr;
    }

    /**
     * Collects the lines that carry data. Each line is trimmed, and blank lines or lines starting
     * with '#' after trimming are dropped. An IOException stops reading but still returns the
     * lines gathered so far. The reader is closed in every case, so callers cannot read from it
     * afterwards.
     */
    public final ArrayList<String> readLines(BufferedReader r) {
        ArrayList<String> lines = new ArrayList<String>();
        String l;
        try {
            while (true) {
                l = r.readLine();
                if (l == null) break;
                l = l.trim(); // trimming
                if (l.startsWith("#") || l.isEmpty()) continue; // comment skip
                lines.add(l);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                r.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } // next line
        return lines;
    }

    //
    // method to load color map & break point
    //
    public final void loadData() {
        // load colormap
        colorMapResourceId[0] = RawResourceIds.colorMap0;
        // Loads the three color maps, then the three break-point sets, then the scaled column
        // delays. A file that fails to parse leaves its mode on defaults while the other modes
        // still load.
        colorMapResourceId[1] = RawResourceIds.colorMap1;
        colorMapResourceId[2] = RawResourceIds.colorMap2;

        // Defaults are set first, so a map that fails to load still has a 9-point grid with slice
        // ceil(256 / 8) = 32, matching the 729-row default array.
        for (int idx = 0; idx < 3; idx++) {
            mapsize[idx] = 9;
            slice[idx] = (int) (Math.ceil(256.0 / (mapsize[idx] - 1)));
        }

        for (int idx = 0; idx < colorMapResourceId.length; idx++) {
            // init variables
            boolean result = true;
            int loaded_mapsize = 0;
            int loaded_colorMap[][] = null;

            // Reading happens outside the try, so only parsing problems reach the catch below.
            ArrayList<String> linelist = readLines(openResourceReader(colorMapResourceId[idx]));
            try {
                // An empty line list makes get(0) throw; the catch then keeps this mode's defaults
                // and moves on to the next map.
                loaded_mapsize = Integer.parseInt(linelist.get(0)); // first line : mapsize
                loaded_colorMap = new int[linelist.size() - 1][3];
                // read remain lines
                for (int idx2 = 0; result && idx2 < loaded_colorMap.length; idx2++) {
                    // Every line after the first must hold exactly three tab-separated integers. A
                    // line with a different field count stops parsing and leaves the previous map
                    // in place. A non-integer field throws into the catch instead.
                    String[] splitted = linelist.get(idx2 + 1).split("\t");
                    if (splitted.length == 3) {
                        loaded_colorMap[idx2][0] = Integer.parseInt(splitted[0]);
                        loaded_colorMap[idx2][1] = Integer.parseInt(splitted[1]);
                        loaded_colorMap[idx2][2] = Integer.parseInt(splitted[2]);
                    } else {
                        result = false;
                        break;
                    }
                } // next line
                // apply retrieved values
                if (result) {
                    // Size, map and slice are set together only after every row has parsed, so a
                    // partial load never leaves them out of step.
                    mapsize[idx] = loaded_mapsize;
                    colorMaps[idx] = loaded_colorMap;
                    loaded_mapsize--;
                    slice[idx] = (int) Math.ceil(256.0 / loaded_mapsize);
                }
            } catch (Exception e) {
                Log.e("FMImageController", "loadColorMap error occurred.");
                Log.e("FMImageController", e.getMessage());
                e.printStackTrace();
                // keep the defaults for this map and go on with the remaining ones
                continue;
            }

            // Logged after the last map whenever no exception occurred, whether or not its rows
            // were accepted.
            if (idx == 2) {
                Log.i("FMImageController", "loadColorMap load success");
            }
        } // end for

        // load breakpoint
        breakPointResourceId[0] = RawResourceIds.breakPoint0;
        breakPointResourceId[1] = RawResourceIds.breakPoint1;
        breakPointResourceId[2] = RawResourceIds.breakPoint2;

        // File format: the first line is the mode, followed by three values for mode 0 or one
        // value for modes 1 and 2. Any other line count fails the set. Index 0 of every value
        // array is fixed at 0, so the lowest level stands for zero input.
        for (int idx = 0; idx < 3; idx++) {
            // init variables
            boolean result = true;
            int loaded_breakPointMode = 0;
            int loaded_breakPointValue[] = null;

            ArrayList<String> linelist = readLines(openResourceReader(breakPointResourceId[idx]));
            try {
                if (linelist.size() >= 2) {
                    loaded_breakPointMode = Integer.parseInt(linelist.get(0));

                    if (loaded_breakPointMode == 0 && linelist.size() == 4) {
                        loaded_breakPointValue = new int[4];
                        loaded_breakPointValue[0] = 0x00;
                        loaded_breakPointValue[1] = Integer.parseInt(linelist.get(1));
                        loaded_breakPointValue[2] = Integer.parseInt(linelist.get(2));
                        loaded_breakPointValue[3] = Integer.parseInt(linelist.get(3));
                    } else if ((loaded_breakPointMode == 1 || loaded_breakPointMode == 2) && linelist.size() == 2) {
                        loaded_breakPointValue = new int[2];
                        loaded_breakPointValue[0] = 0x00;
                        loaded_breakPointValue[1] = Integer.parseInt(linelist.get(1));
                    } else {
                        result = false;
                    }
                } else {
                    // fewer than two lines: no values, so the defaults apply
                    loaded_breakPointMode = 0;
                    result = false;
                }
            } catch (Exception e) {
                Log.e("FMImageController", "loadBreakPoint error occurred.");
                Log.e("FMImageController", e.getMessage());
                e.printStackTrace();
                result = false;
            }

            // apply values
            if (result) {
                // apply retrieved values
                breakPointMode[idx] = loaded_breakPointMode;
                breakPointValue[idx] = loaded_breakPointValue;

                // Patterns come from the mode, not the file. Mode 2 uses 191 (bit 64 clear), mode
                // 1 uses 127 (bit 128 clear), and mode 0 steps down through both bits.
                switch (loaded_breakPointMode) {
                    case 2:
                        breakPointLevel[idx] = 2;
                        breakPointPattern[idx] = new int[]{255, 191};
                        break;
                    case 1:
                        breakPointLevel[idx] = 2;
                        breakPointPattern[idx] = new int[]{255, 127};
                        break;
                    case 0:
                        breakPointLevel[idx] = 4;
                        breakPointPattern[idx] = new int[]{255, 191, 127, 63};
                        break;
                }
                Log.i("FMImageController", String.format("loadBreakPoint load success (%d)", idx));
            } else {
                // apply default values for the current mode
                switch (breakPointMode[idx]) {
                    // The fallback switches on breakPointMode[idx], which still holds its earlier
                    // value: 0 on the first call, giving mode 0's defaults. Those values {0, 40,
                    // 180, 255} put thresholds near 40, 180 and 255.
                    case 2:
                        breakPointLevel[idx] = 2;
                        breakPointValue[idx] = new int[]{0, 128};
                        breakPointPattern[idx] = new int[]{255, 191};
                        break;
                    case 1:
                        breakPointLevel[idx] = 2;
                        breakPointValue[idx] = new int[]{0, 128};
                        breakPointPattern[idx] = new int[]{255, 127};
                        break;
                    case 0:
                        breakPointLevel[idx] = 4;
                        breakPointValue[idx] = new int[]{0, 40, 180, 255};
                        breakPointPattern[idx] = new int[]{255, 191, 127, 63};
                        break;
                }
                Log.i("FMImageController", String.format("loadBreakPoint load failed (%d)", idx));
            }
        } // end for

        // scale break points by each factor
        double[] scales = {0.5, 1.0, 2.0, 4.0};

        // Each delay is a base distance divided by the scale and rounded half up. With scale 2.0,
        // 28.75 / 2 = 14.375 gives 14; with scale 0.5, 0.75 / 0.5 = 1.5 gives 2.
        for (int idx = 0; idx < 4; idx++) {
            breakPointsScaled[idx][0] = 0;
            breakPointsScaled[idx][1] = (int) Math.round(0.75 / scales[idx]);
            breakPointsScaled[idx][2] = (int) Math.round(9.75 / scales[idx]);
            breakPointsScaled[idx][3] = (int) Math.round(10.5 / scales[idx]);
            breakPointsScaled[idx][4] = (int) Math.round(28.0 / scales[idx]);
            breakPointsScaled[idx][5] = (int) Math.round(28.75 / scales[idx]);
            breakPointsScaled[idx][6] = (int) Math.round(37.75 / scales[idx]);
            breakPointsScaled[idx][7] = (int) Math.round(38.5 / scales[idx]);
            breakPointsScaled[idx][8] = (int) Math.round(56.0 / scales[idx]);
            breakPointsScaled[idx][9] = (int) Math.round(56.75 / scales[idx]);
            breakPointsScaled[idx][10] = (int) Math.round(65.75 / scales[idx]);
            breakPointsScaled[idx][11] = (int) Math.round(66.5 / scales[idx]);
        }

        // Copies each row backwards so that index 0 holds the largest delay. The print head relies
        // on this order when it sizes its column count from offsets[0].
        for (int k = 0; k < breakPointsReversed.length; k++) {
            for (int l = 0; l < breakPointsReversed[k].length; l++) {
                breakPointsReversed[k][l] = breakPointsScaled[k][breakPointsScaled[k].length - 1 - l];
            } // next l
        } // next k

        Log.i("FMImageController", "loadData completed");
    }
    // End method to load color map & break point

    public final boolean isValidMode(int mode) {
        return mode == 0 || mode == 1 || mode == 2 || mode == 3;
    }

    /**
     * Converts an RGB triple buffer, row after row, into the same printer stream as
     * getPrinterImageStream, with align as the page count.
     */
    public final byte[] convertPixels(int[] pixels, int width, int height, int align, boolean noCutCommand) {
        // pixels holds width * height triples in row-major order (red, green, then blue), each
        // expected in 0..255, so it needs at least 3 * width * height entries. Color.rgb makes
        // every pixel fully opaque.
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(pixels[i * 3], pixels[i * 3 + 1], pixels[i * 3 + 2]);
        }
        Bitmap image = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        byte[] imageData = getPrinterImageStream(image, align, noCutCommand);
        // getPrinterImageStream keeps no reference to this bitmap, so its pixel memory can be
        // released as soon as the stream is built.
        image.recycle();
        return imageData;
    }

    /**
     * Runs the whole pipeline for one bitmap and returns the header plus nozzle data. pages ends
     * up in a single header byte, so only its low 8 bits reach the stream.
     */
    public final byte[] getPrinterImageStream(Bitmap nativeImage, int pages, boolean noCutCommand) {
        Bitmap image;
        // The print head reads 342 rows: its pixelRow is address % 684 / 2, which is at most 341.
        int dstHeight = 342;

        Log.i("FMImageController", String.format("getPrinterImageStream start image width = %d height = %d copies = %d", nativeImage.getWidth(), nativeImage.getHeight(), pages));

        if (nativeImage.getHeight() != dstHeight) {
            // resize this image
            int dstWidth = nativeImage.getWidth() * dstHeight / nativeImage.getHeight();

            // Width scales by the same factor using integer division: 1024 x 768 becomes 1024 *
            // 342 / 768 = 456 x 342. The caller's bitmap is not changed.
            image = Bitmap.createScaledBitmap(nativeImage, dstWidth, dstHeight, true);

            Log.i("FMImageController", "getPrinterImageStream image is resized");
        } else {
            image = nativeImage;

            Log.i("FMImageController", "getPrinterImageStream image is not resized");
        }

        // thisBuffer holds three ints per pixel at (y * width + x) * 3, in row-major order, even
        // though the mapping loops walk column by column.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // create buffer with sufficient size
        int[] thisBuffer = new int[imageWidth * imageHeight * 3];

        // apply color map (tetrahedral interpolation)
        int[][] colorLUT;
        int r, g, b;
        int nx, ny, nz, nx1, ny1, nz1;
        int x, y;
        // Divisor that turns a channel's offset within its cell into a fraction: with slice 32, an
        // offset of 8 gives 0.25.
        double stepdiv = slice[mode];
        double xd, yd, zd;
        for (x = 0; x < imageWidth; x++) {
            for (y = 0; y < imageHeight; y++) {
                int rgb = image.getPixel(x, y);
                r = Color.red(rgb);
                g = Color.green(rgb);
                b = Color.blue(rgb);

                int rgby[] = {0, 0, 0};
                // A fresh corner table for each pixel, filled one output channel k at a time in
                // the loop below.
                colorLUT = new int[8][3];

                // Index of the grid point at or below each channel value: with slice 32, 100 gives
                // 3, 31 gives 1 and 255 gives 8.
                nx = quantize(r);
                ny = quantize(g);
                nz = quantize(b);

                // next grid point, unless the value lies on one
                nx1 = isOnGridPoint(r) ? nx : nx + 1;
                ny1 = isOnGridPoint(g) ? ny : ny + 1;
                nz1 = isOnGridPoint(b) ? nz : nz + 1;

                int[][] colorMap = colorMaps[mode];
                // Corner order: 0 is the base corner; 1, 2 and 3 step red, green or blue alone; 4,
                // 5 and 6 step red-green, red-blue and green-blue; 7 steps all three. The six
                // interpolation formulas depend on these positions.
                for (int k = 0; k < 3; k++) {
                    try {
                        colorLUT[0][k] = colorMap[getPixelValue(nx, ny, nz)][k];
                        colorLUT[1][k] = colorMap[getPixelValue(nx1, ny, nz)][k];
                        colorLUT[2][k] = colorMap[getPixelValue(nx, ny1, nz)][k];
                        colorLUT[3][k] = colorMap[getPixelValue(nx, ny, nz1)][k];
                        colorLUT[4][k] = colorMap[getPixelValue(nx1, ny1, nz)][k];
                        colorLUT[5][k] = colorMap[getPixelValue(nx1, ny, nz1)][k];
                        colorLUT[6][k] = colorMap[getPixelValue(nx, ny1, nz1)][k];
                        colorLUT[7][k] = colorMap[getPixelValue(nx1, ny1, nz1)][k];
                    } catch (Exception e) {
                        e.printStackTrace();
                        colorLUT = null;
                        break;
                    }
                }

                // Offsets stay between 0 and slice - 2 after the clamp, so each fraction computed
                // below lies in [0, 1).
                int er = getErrorValue(r);
                int eg = getErrorValue(g);
                int eb = getErrorValue(b);

                // Determine which of the six tetrahedra the point is in
                int tetrahedron = -1;
                // Every ordering of the three offsets, ties included, reaches one of these
                // branches. Example with slice 32: r = 100, g = 40, b = 200 gives offsets 4, 8, 8.
                // Since eg >= eb >= er, case 1 applies, walking corner 0, then 2 (green), then 6
                // (green and blue), then 7.
                if (eg >= eb && eb >= er) {
                    tetrahedron = 1;
                } else if (eb > er && er > eg) {
                    tetrahedron = 2;
                } else if (eb > eg && eg >= er) {
                    tetrahedron = 3;
                } else if (er >= eg && eg > eb) {
                    tetrahedron = 4;
                } else if (eg > er && er >= eb) {
                    tetrahedron = 5;
                } else if (er >= eb && eb >= eg) {
                    tetrahedron = 6;
                }

                // Each case walks from corner 0 to corner 7, stepping the channel with the largest
                // fraction first, then the next largest.
                xd = er / stepdiv;
                yd = eg / stepdiv;
                zd = eb / stepdiv;

                // Each case's weights are differences of the sorted fractions and add up to 1. For
                // the case-1 example, xd = 0.125 and yd = zd = 0.25 give 0.75 of corner 0, 0 of
                // corner 2, 0.125 of corner 6 and 0.125 of corner 7. The int cast drops any
                // fraction.
                for (int k = 0; k < 3; k++) {
                    switch (tetrahedron) {
                        case 1:
                            rgby[k] = (int) ((1.0 - yd) * colorLUT[0][k] + (yd - zd) * colorLUT[2][k]
                                    + (zd - xd) * colorLUT[6][k] + xd * colorLUT[7][k]);
                            break;
                        case 2:
                            rgby[k] = (int) ((1.0 - zd) * colorLUT[0][k] + (zd - xd) * colorLUT[3][k]
                                    + (xd - yd) * colorLUT[5][k] + yd * colorLUT[7][k]);
                            break;
                        case 3:
                            rgby[k] = (int) ((1.0 - zd) * colorLUT[0][k] + (zd - yd) * colorLUT[3][k]
                                    + (yd - xd) * colorLUT[6][k] + xd * colorLUT[7][k]);
                            break;
                        case 4:
                            rgby[k] = (int) ((1.0 - xd) * colorLUT[0][k] + (xd - yd) * colorLUT[1][k]
                                    + (yd - zd) * colorLUT[4][k] + zd * colorLUT[7][k]);
                            break;
                        case 5:
                            rgby[k] = (int) ((1.0 - yd) * colorLUT[0][k] + (yd - xd) * colorLUT[2][k]
                                    + (xd - zd) * colorLUT[4][k] + zd * colorLUT[7][k]);
                            break;
                        case 6:
                            rgby[k] = (int) ((1.0 - xd) * colorLUT[0][k] + (xd - zd) * colorLUT[1][k]
                                    + (zd - yd) * colorLUT[5][k] + yd * colorLUT[7][k]);
                            break;
                        default:
                            break;
                    }
                }

                // Written at its row-major position, which is where the halftone pass reads it.
                int outIdx = (imageWidth * y + x) * 3;
                thisBuffer[outIdx] = rgby[0];
                thisBuffer[outIdx + 1] = rgby[1];
                thisBuffer[outIdx + 2] = rgby[2];
            } // next y
        } // next x

        // Only a scaled copy made here is recycled. A bitmap that was already 342 rows high
        // belongs to the caller and is left alone.
        if (nativeImage != image)
            image.recycle();

        Log.i("FMImageController", "getPrinterImageStream applying colormap is completed");

        // to binary image (Halftoning)
        int w = imageWidth;
        int h = imageHeight;

        int[] halftoneBuffer = new int[w * h * 3];
        // Two error rows per channel: [0] carries error into the current row, and [1] collects
        // error for the next row. They shift after each row.
        int[][][] colorErrorPairs = new int[3][2][w];
        int[] curErr = {0, 0, 0};
        int[] resized_bit = new int[3];

        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                for (int k = 0; k < 3; k++) {
                    // serpentine scan: odd rows run right to left
                    if (y % 2 == 0)
                        resized_bit[k] = thisBuffer[(y * w + x) * 3 + k];
                    else
                        resized_bit[k] = thisBuffer[(y * w + w - x - 1) * 3 + k];

                    int inR = resized_bit[k];
                    int[][] colorError = colorErrorPairs[k];
                    int lastErr = curErr[k];

                    int i;
                    // get break point
                    int bpl = breakPointLevel[mode] - 1;
                    int breakPoint[] = new int[bpl];
                    Random random = new Random();
                    // Each threshold is a level value jittered by -25 to +24, drawn anew for every
                    // pixel and channel. Inputs near a threshold therefore do not always get the
                    // same level.
                    for (i = 0; i < breakPoint.length; i++)
                        breakPoint[i] = breakPointValue[mode][i + 1] - 25 + random.nextInt(50);

                    boolean forward = y % 2 == 0;
                    int col;
                    if (forward)
                        col = x;
                    else
                        col = w - x - 1;

                    // Adds the error already pushed to this column by the previous pixel in scan
                    // order and by the row above.
                    inR = inR + colorError[0][col];

                    // get pattern
                    int oc = bpl;

                    // oc starts at the top level, and the first threshold the value falls below
                    // picks a lower one. With the defaults {0, 40, 180, 255} and no jitter, 100
                    // falls below 180, so oc = 1, the pattern is 191 and d = 100 - 40 = 60.
                    for (i = 0; i < bpl; i++)
                        if (inR < breakPoint[i]) {
                            oc = i;
                            break;
                        }

                    int d = inR - breakPointValue[mode][oc];
                    // Written at col, the real image column, so odd rows fill from right to left.
                    halftoneBuffer[(y * w + col) * 3 + k] = breakPointPattern[mode][oc];

                    // error distribution
                    if (d != 0) {
                        // Floyd-Steinberg weights: 7/16 to the next pixel along the scan, and
                        // 3/16, 5/16 and 1/16 to the pixels behind, under and ahead on the next
                        // row. Odd rows mirror them. With d = 60, the next pixel gets 26.25, and
                        // the int += keeps only the integer part of the new sum.
                        double[][] ec = {{0, 0, 7 / 16.0},
                                {3 / 16.0, 5 / 16.0, 1 / 16.0}
                        };
                        double[][] ecInverted = {{7 / 16.0, 0, 0},
                                {1 / 16.0, 5 / 16.0, 3 / 16.0}
                        };
                        if (!forward)
                            ec = ecInverted;

                        // Neighbours past either edge are skipped, so their share of the error is
                        // dropped.
                        if (col > 0) {
                            colorError[0][col - 1] += d * ec[0][0];
                            colorError[1][col - 1] += d * ec[1][0];
                        }

                        if (col < colorError[0].length - 1) {
                            colorError[0][col + 1] += d * ec[0][2];
                            colorError[1][col + 1] += d * ec[1][2];
                        }

                        colorError[1][col] += d * ec[1][1];
                    }
                    curErr[k] = d;
                } // next k
            } // next x

            // shift
            for (int k = 0; k < 3; k++) {
                // Next-row errors become current and the next-row buffer is cleared. Each row
                // therefore receives error only from the row above and from its own earlier
                // pixels.
                colorErrorPairs[k][0] = Arrays.copyOf(colorErrorPairs[k][1], colorErrorPairs[k][1].length);
                Arrays.fill(colorErrorPairs[k][1], 0);
            }
        } // next y

        Log.i("FMImageController", "getPrinterImageStream converting halftone is completed");

        // Passes the level bytes of all three channels in row-major order, starting from the top
        // row.
        byte[] imageData = getPrinterImageStream_PrintHead(halftoneBuffer, w, h, pages, noCutCommand);

        Log.i("FMImageController", "getPrinterImageStream converting printer stream is completed");
        Log.i("FMImageController", String.format("getPrinterImageStream end result = %d", imageData.length));

        return imageData;
    }

    /**
     * Lays out nozzle bits column by column. The result is a 16-byte header, then a body of 272
     * zero bytes, 288 bytes per output column, and 16 zero bytes. The padding adds up to 288
     * bytes, so the body is exactly (columns + 1) * 288 bytes, which the header's count and size
     * fields report.
     */
    public final byte[] getPrinterImageStream_PrintHead(int[] image, int width, int height, int pages, boolean noCutCommand) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Addresses 0 to 683 read channel 2, addresses 684 to 1367 read channel 1, and the rest
        // read channel 0.
        int[] channelOrder = {2, 1, 0};
        // Extra columns equal the largest delay, 67. A 456-pixel row therefore yields 523 output
        // columns, enough for a nozzle delayed by 67 to reach pixel column 455.
        int[] offsets = breakPointsReversed[1];
        int columns = width + offsets[0];

        ByteArrayOutputStream bitBuffer = new ByteArrayOutputStream();
        // The 272 leading zero bytes, together with the 16 trailing ones, make up one extra column
        // of 288 bytes.
        for (int n = 0; n < 272; n++) {
            bitBuffer.write(0);
        }

        // flip the image vertically
        int rowLength = width * 3;
        // Swaps rows in place in the caller's array, so pixelRow 0 reads what was the bottom row,
        // and the array stays flipped after the call returns.
        int[] rowTemp = new int[rowLength];
        for (int row = 0; row < height / 2; row++) {
            int top = row * rowLength;
            System.arraycopy(image, top, rowTemp, 0, rowLength);
            int bottom = (height - 1 - row) * rowLength;
            System.arraycopy(image, bottom, image, top, rowLength);
            System.arraycopy(rowTemp, 0, image, bottom, rowLength);
        }

        // For each output column: 18 nozzle columns, each with a primary and a secondary line of
        // 60 bits padded to 8 bytes, giving 18 * 2 * 8 = 288 bytes.
        for (int column = 0; column < columns; column++) {
            for (int nozzleColumn = 0; nozzleColumn < 18; nozzleColumn++) {
                for (int line = 0; line < 2; line++) {
                    int[][] table;
                    if (line == 0) {
                        table = primaryTable;
                    } else {
                        table = secondaryTable;
                    }
                    int byteval = 0;
                    int bitIndex = 0;
                    // Bit i of the line comes from table row i. Bits are packed eight to a byte,
                    // most significant first, and the last 4 rows go out in the high half of the
                    // eighth byte, written after the loop.
                    for (int i = 0; i < 60; i++) {
                        if (table[i][nozzleColumn] > 0) {
                            // phase = address % 4 picks one of the channel's four delays and
                            // whether bit 128 or bit 64 of the level byte is tested. Example: an
                            // entry of 700 gives address 699, channel 1, phase 3, delay offsets[6]
                            // = 29, mask 128, and pixelRow 699 % 684 / 2 = 7.
                            int address = table[i][nozzleColumn] - 1;
                            int phase = address % 4;
                            int mask = 64;
                            int offset;
                            int channel;
                            if (address < 684) {
                                channel = channelOrder[0];
                                if (phase == 0) {
                                    offset = offsets[1];
                                    mask = 128;
                                } else if (phase == 1) {
                                    offset = offsets[3];
                                } else if (phase == 2) {
                                    offset = offsets[0];
                                } else {
                                    offset = offsets[2];
                                    mask = 128;
                                }
                            } else if (address < 1368) {
                                channel = channelOrder[1];
                                if (phase == 0) {
                                    offset = offsets[5];
                                    mask = 128;
                                } else if (phase == 1) {
                                    offset = offsets[7];
                                } else if (phase == 2) {
                                    offset = offsets[4];
                                } else {
                                    offset = offsets[6];
                                    mask = 128;
                                }
                            } else {
                                channel = channelOrder[2];
                                if (phase == 0) {
                                    offset = offsets[9];
                                    mask = 128;
                                } else if (phase == 1) {
                                    offset = offsets[11];
                                } else if (phase == 2) {
                                    offset = offsets[8];
                                } else {
                                    offset = offsets[10];
                                    mask = 128;
                                }
                            }
                            // Consecutive addresses 2j and 2j+1 share a row and have phases 0 and
                            // 1 or 2 and 3. In each such pair, one nozzle tests bit 128 and the
                            // other bit 64, at different delays.
                            int pixelRow = address % 684 / 2;
                            // Outside its column window, a nozzle has no pixel to print and stays
                            // off. Inside the window, its bit is set when the tested bit of the
                            // level byte is clear.
                            if (column >= offset && column < width + offset
                                    && (image[(column - offset) * 3 + pixelRow * width * 3 + channel] & mask) == 0) {
                                byteval |= bitMasks[bitIndex];
                            }
                        }
                        bitIndex++;
                        if (bitIndex >= 8) {
                            bitBuffer.write(byteval);
                            byteval = 0;
                            bitIndex = 0;
                        }
                    }
                    // Flushes the last partial byte; after 60 rows it holds 4 bits, completing 8
                    // bytes per line.
                    bitBuffer.write(byteval);
                }
            }
        }

        for (int n = 0; n < 16; n++) {
            bitBuffer.write(0);
        }

        byte[] body = bitBuffer.toByteArray();
        // One more than columns, to count the padding column. It is stored in 16 bits, so a count
        // above 65535 wraps around.
        int lineCount = columns + 1;
        byte[] countBytes = ByteConverter.shortToBytes((short) (lineCount & 0xffff));
        // 288 bytes per column: 18 nozzle columns x 2 lines x 8 bytes
        byte[] sizeBytes = ByteConverter.intToBytes(lineCount * 288);

        // 16-bit little-endian word sum
        int checksum = 0;
        // The body length is a multiple of 288 and therefore even, which keeps body[i + 1] inside
        // the array.
        for (int i = 0; i < body.length; i += 2) {
            checksum = (checksum + (((body[i + 1] & 0xff) << 8) | (body[i] & 0xff))) & 0xffff;
        }
        byte[] checksumBytes = ByteConverter.shortToBytes((short) checksum);

        // Header, 16 bytes: the line count, the checksum, the body size twice, the constant 66, 1
        // when noCutCommand is set or 0 otherwise, the low 8 bits of pages, and a zero byte. Byte
        // order of the multi-byte fields follows ByteConverter.
        stream.write(countBytes, 0, 2);
        stream.write(checksumBytes, 0, 2);
        stream.write(sizeBytes, 0, 4);
        stream.write(sizeBytes, 0, 4);
        stream.write(66);
        if (noCutCommand) {
            stream.write(1);
        } else {
            stream.write(0);
        }
        stream.write((byte) pages);
        stream.write(0);
        stream.write(body, 0, body.length);
        return stream.toByteArray();
    }

    /**
     * Wraps a raw resource in a buffered reader using the platform default charset. The caller
     * owns the reader; readLines closes it. openRawResource throws Resources.NotFoundException for
     * an id it cannot resolve.
     */
    public final BufferedReader openResourceReader(int resourceId) {
        InputStream ins = context.getResources().openRawResource(resourceId);
        InputStreamReader r = null;
        BufferedReader b = null;

        if (ins != null)
            r = new InputStreamReader(ins);

        if (r != null)
            b = new BufferedReader(r);

        return b;
    }

    /**
     * Offset of a channel value above its cell's lower grid value. Values that quantize rounds up
     * to the next cell, such as 31 or 255 with slice 32, give -1 and are clamped to 0, placing
     * them exactly on the upper grid point. Example: 100 - 3 * 32 = 4.
     */
    public final int getErrorValue(int ch) {
        ch -= quantize(ch) * slice[mode];

        if (ch < 1)
            ch = 0;

        return ch;
    }

    /**
     * Adding 1 before dividing moves a value one below a grid point up onto it. With slice 32, 31
     * gives 1 and 255 gives 8, the top index of a 9-point map.
     */
    public final int quantize(int ch) {
        return (ch + 1) / slice[mode];
    }

    /**
     * Values on a grid point need no next index: exact multiples of slice, and 255, which quantize
     * already places on the top index. For 255, stepping further would point past the map.
     */
    public final boolean isOnGridPoint(int ch) {
        return ch % slice[mode] == 0 || ch == 255;
    }
}
