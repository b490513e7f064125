-- Sends one mail through the filter and checks each reply. Settings (-D name=value):
--   port          milter port
--   from          envelope sender; rcpts: envelope recipients, comma-separated
--   expect        the replies expected in turn, one letter each (c continue, r reject,
--                 t tempfail, a accept) for connect, MAIL, each RCPT and, if given, end of message
--   headers       header fields "Name: value", separated by "|"; bodyfile: file sent as the body
--   addrcpt       a recipient that end of message must add, also as a Cc header
--   rcpts2        if given, a second mail follows on the same connection, with these
--                 recipients and the header fields headers2
local R = { c = SMFIR_CONTINUE, r = SMFIR_REJECT, t = SMFIR_TEMPFAIL, a = SMFIR_ACCEPT }
local step = 0
local function check(what)
	step = step + 1
	local want = string.sub(expect, step, step)
	if mt.getreply(conn) ~= R[want] then
		error(what .. ": expected '" .. want .. "', got " .. string.char(mt.getreply(conn)))
	end
	return step < string.len(expect)
end

-- One mail on the open connection; false once the expected replies have ended.
function message(rcpts, headers)
mt.macro(conn, SMFIC_MAIL, "{mail_addr}", from or "")
if mt.mailfrom(conn, "<" .. (from or "") .. ">") ~= nil then error("mt.mailfrom() failed") end
if not check("MAIL") then return false end

for rcpt in string.gmatch(rcpts or "", "[^,]+") do
	mt.macro(conn, SMFIC_RCPT, "{rcpt_addr}", rcpt)
	if mt.rcptto(conn, "<" .. rcpt .. ">") ~= nil then error("mt.rcptto() failed") end
	if not check("RCPT " .. rcpt) then return false end
end

for field in string.gmatch(headers or "", "[^|]+") do
	local name, value = string.match(field, "^([^:]+):%s*(.*)$")
	if mt.header(conn, name, value) ~= nil then error("mt.header() failed") end
end
if not mt.test_option(conn, SMFIP_NOEOH) and mt.eoh(conn) ~= nil then error("mt.eoh() failed") end
if bodyfile ~= nil and mt.bodyfile(conn, bodyfile) ~= nil then error("mt.bodyfile() failed") end
if mt.eom(conn) ~= nil then error("mt.eom() failed") end
return check("end of message")
end

function main()
conn = mt.connect("inet:" .. port .. "@localhost")
if conn == nil then error("mt.connect() failed") end
if mt.negotiate(conn, nil, nil, nil) ~= nil then error("mt.negotiate() failed") end
if mt.conninfo(conn, "localhost", "127.0.0.1") ~= nil then error("mt.conninfo() failed") end
if not check("connect") then mt.disconnect(conn) return end

if message(rcpts, headers) and rcpts2 ~= nil then message(rcpts2, headers2) end

if addrcpt ~= nil then
	if not mt.test_action(conn, SMFIF_ADDRCPT) then error("adding recipients was not negotiated") end
	if not mt.test_action(conn, SMFIF_ADDHDRS) then error("adding headers was not negotiated") end
	if not mt.eom_check(conn, MT_RCPTADD, "<" .. addrcpt .. ">") and not mt.eom_check(conn, MT_RCPTADD, addrcpt) then
		error("recipient " .. addrcpt .. " not added")
	end
	if not mt.eom_check(conn, MT_HDRADD, "Cc", addrcpt) then error("Cc header not added") end
end
mt.disconnect(conn)
end

-- miltertest exits 1 on an error without printing it
local ok, err = pcall(main)
if not ok then
	print(err)
	os.exit(1)
end
