#!/usr/bin/perl
# Polls one access point by SNMP with net-snmp's tools (Debian's snmp package)
# and writes /tmp/snmp/<apname>.snmp, the lines SnmpLocator.doPoll reads:
#   sys,<apname>,<uptime>             the AP's sysUpTime
#   c2,<apname>,<row>,<mac>,,,,<ip>   one per row of its client table, the MAC
#                                     in field 3 and the IP in field 7
# The MAC is written as net-snmp shows a PhysAddress: its octets in hex
# without leading zeros, joined by ':' (SnmpLocator pads them).
# Usage: poll_one.pl <apname> <community>
use strict;

my ($ap, $community) = @ARGV;
die "usage: $0 <apname> <community>\n" unless defined $community;

# the client table: .1.<row> the MAC address, .2.<row> the IP address
# (stubs/snmpd.conf serves it)
my $table = '.1.3.6.1.4.1.8072.9999.9999.1.1';

# runs a net-snmp tool against the AP; returns its "OID value" lines
sub ask {
	my @cmd = (shift, '-v1', '-c', $community, '-On', '-Oq', @_);
	open(my $in, '-|', @cmd) or die "$cmd[0]: $!\n";
	my @lines = <$in>;
	close($in);
	return @lines;
}

# one column of the client table: row => value
sub column {
	my ($oid, @opts) = @_;
	my %col;
	foreach (ask('snmpwalk', @opts, $ap, $oid)) {
		$col{$1} = $2 if /^\Q$oid\E\.(\d+) "?(.*?)"?\s*$/;
	}
	return %col;
}

my ($uptime) = map { /^\S+ (.*?)\s*$/ ? $1 : () } ask('snmpget', $ap, '.1.3.6.1.2.1.1.3.0');
my %mac = column("$table.1", '-Ox');
my %ip = column("$table.2");

mkdir('/tmp/snmp');
open(my $out, '>', "/tmp/snmp/$ap.snmp") or die "/tmp/snmp/$ap.snmp: $!\n";
print $out "sys,$ap,$uptime\n" if defined $uptime;
foreach my $row (sort { $a <=> $b } keys %mac) {
	my $m = join(':', map { sprintf('%x', hex($_)) } split(' ', $mac{$row}));
	print $out "c2,$ap,$row,$m,,,,$ip{$row}\n";
}
close($out);
